package com.garrobex.serialdevicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elremex.JsBridge;
import com.elremex.MainApplication;
import com.elremex.SDM.SdmReactPackage;
import com.elremex.StartTest;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.garrobex.blelib.BLEService;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

/** The SDM started as StartTest starts it, for the screens' tests; and a screen drawn to /tmp/screens. */
public final class Screens {

    static JsBridge js;

    @SuppressWarnings("unchecked")
    public static NativeModule start() throws Exception {
        // a spinner tells its listener of a selection as Android does (Robolectric's own shortcut calls it at once,
        // even with position -1 for an empty list)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        StartTest.freshProcess();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        NativeModule sdm = null;
        js = new JsBridge(app);
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            if (p instanceof SdmReactPackage) sdm = p.createNativeModules(js).get(0);
        }
        StartTest.serve(app, BluetoothService.class);
        StartTest.serve(app, BLEService.class);
        StartTest.call(sdm, "init");
        return sdm;
    }

    /** Draws the activity's window to /tmp/screens/NAME.png (outside the repository) to look at. */
    public static void draw(Activity a, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("/tmp/screens");
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // only for looking at; a test never rests on it
        }
    }
}
