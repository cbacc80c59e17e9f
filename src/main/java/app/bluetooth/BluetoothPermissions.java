package app.bluetooth;

import app.device.config.AppLog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Bluetooth runtime permissions: static checks, and a helper that asks an Activity for the
 * missing ones and calls back when all are granted.
 * From API 31 connecting needs BLUETOOTH_CONNECT and discovery BLUETOOTH_SCAN. Below API 31
 * BLUETOOTH and BLUETOOTH_ADMIN are granted at install, and discovery needs fine location.
 */
public class BluetoothPermissions
{
    public interface PermissionCallback
    {
        void onBluetoothPermissionsGranted();
    }

    /**
     * Used for the permission request and for the app settings screen opened after a refusal.
     */
    public static final int PERMISSION_REQUEST_CODE = 157157;

    private final Activity activity;
    private final View view;
    private final PermissionCallback callback;

    /**
     * @param activity the Activity that asks and receives onRequestPermissionsResult
     * @param view     a view of the Activity, used to show why the permissions are needed
     * @param callback called when all permissions are granted after a request
     */
    public BluetoothPermissions(Activity activity, View view, PermissionCallback callback)
    {
        this.activity = activity;
        this.view = view;
        this.callback = callback;
    }

    private static boolean isGranted(Context context, String permission)
    {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String connectPermission()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
    }

    private static String scanPermission()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
    }

    /**
     * May the app connect to Bluetooth devices and read the paired ones?
     *
     * @param context
     * @return
     */
    public static boolean hasConnectPermission(Context context)
    {
        return isGranted(context, connectPermission());
    }

    /**
     * May the app discover Bluetooth devices?
     *
     * @param context
     * @return
     */
    public static boolean hasScanPermission(Context context)
    {
        return isGranted(context, scanPermission());
    }

    /**
     * Both connect and scan permissions
     *
     * @param context
     * @return
     */
    public static boolean hasBluetoothPermissions(Context context)
    {
        return hasConnectPermission(context) && hasScanPermission(context);
    }

    /**
     * Checks the permissions and asks for the missing ones
     *
     * @return true when all are granted. false when a request was made: the answer comes
     * through onRequestPermissionsResult.
     */
    public boolean hasPermissions()
    {
        ArrayList<String> missing = new ArrayList<>();
        if (!hasConnectPermission(activity))
        { missing.add(connectPermission()); }
        if (!hasScanPermission(activity))
        { missing.add(scanPermission()); }

        if (missing.isEmpty())
        { return true; }

        if (AppLog.LOG != null)
        { AppLog.LOG.logf("BluetoothPermissions.request: %s\n", missing); }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    /**
     * To be called from the Activity's onRequestPermissionsResult
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results of other requests of the Activity are not ours.
        if (requestCode != PERMISSION_REQUEST_CODE)
        { return; }

        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted)
        {
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                { granted = false; }
            }
        }

        if (AppLog.LOG != null)
        { AppLog.LOG.logf("BluetoothPermissions.onRequestPermissionsResult: %B\n", granted); }

        if (granted)
        {
            if (callback != null)
            { callback.onBluetoothPermissionsGranted(); }
        }
        else if (view != null)
        {
            // Refused: say why they are needed and offer the app's settings, where they can be
            // granted. The Activity gets PERMISSION_REQUEST_CODE in onActivityResult on return.
            Snackbar.make(view, "Bluetooth permissions are needed to find and connect devices", Snackbar.LENGTH_LONG)
                .setAction("Settings", v -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                })
                .show();
        }
    }
}
