/*
 * Base activity that checks on creation whether NFC can be used, records whether the stored
 * registration code is valid, and routes tag discoveries back to itself while it is in the
 * foreground. onCreate builds a PendingIntent aimed at the concrete subclass, plus filters for tag
 * and NDEF discovery; onResume enables foreground dispatch with them and onPause disables it.
 * Subclasses supply showMessage and can use isDeviceAllowed to check a device against
 * app.isGenuine.
 */
package com.garrobex.serialdevicemanager;

import rfid.scanner.ScannerHandler;

import app.MainBroadcastActivity;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public abstract class NfcReaderActivity extends MainBroadcastActivity {
    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    IntentFilter[] intentFilters;

    boolean hasStoredConfig;
    AppLog app;

    /**
     * For type 2 devices whose resolved scanner type is neither 21 nor 41, the display name is
     * checked instead of the name. For example, a type 2 device resolved as 21 is checked by
     * getName(), while one resolved as 7 is checked by getDisplayName().
     */
    protected boolean isDeviceAllowed(AppLog app, SioDevice device) {

        String devName = device.getName();
        int scanner = ScannerHandler.resolveScannerType(devName, true, device.getChannel());
        if(device.getDeviceType() == 2
            &&  scanner != 21
            && scanner != 41) {
            devName = device.getDisplayName();
        }
        return app.isGenuine(device.getAddress(), devName, device.getDeviceType());
    }

    public abstract void showMessage(String msg, String query);

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which dismisses it and finishes
     * the activity.
     */
    public void showErrorAndExit(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NfcReaderActivity.this);
        builder.setMessage(info);
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app =    InstanceHolder.getInstance();
        String code = app.getRegistrationKey();
        // This result drives hasStoredConfig below: 30 gives true, while 0, a negative value or 23
        // gives false.
        int days = app.checkRegistrationCode(code);
        // True only for a licence level; 23 means the SDM is not initialised, which is no licence.
        hasStoredConfig = days > 0 && days != 23;

        NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
        nfcAdapter = nfcManager.getDefaultAdapter();
        // Both failure paths finish the activity and return before any PendingIntent or filter is
        // built; onPause and onResume check nfcAdapter for null before using it.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                // NFC is not enabled, prompt the user to enable it
                showMessage("Please enable NFC", null);
                finish();
            } else {
                // NFC is not supported on this device
                showMessage("NFC not supported", null);
                finish();
            }
            return;
        }
        // From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE lets the system
        // add the tag extras to the intent. SINGLE_TOP makes a scan reach the running instance
        // instead of starting a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,  getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Create an IntentFilter array for dispatching NFC events.

        intentFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                };
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
            // Disable foreground dispatch when the activity is not in the foreground.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // A null tech list means only the intent filters decide which tags are dispatched.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }
}
