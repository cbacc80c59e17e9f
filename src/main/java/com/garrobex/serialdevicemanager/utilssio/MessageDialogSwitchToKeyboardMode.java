/*
 * Offers two actions for the device in the "address" extra. One tells the device manager to switch
 * that device to keyboard mode, and the other disconnects it. Each intent, whether the first or a
 * later one, sets the dialog up again. There is no "is_finish" handling, and a missing
 * "dialog_message" closes the dialog. A static flag shows whether an instance is on screen.
 */
package com.garrobex.serialdevicemanager.utilssio;

import app.MainBroadcastActivity;
import app.ViewIds;
import app.MenuIds;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MessageDialogSwitchToKeyboardMode extends MainBroadcastActivity {
    static public boolean visible = false;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(MenuIds.switchToKeyboardModeDialog);

        AppLog.LOG.log("MessageDialogSwitchToKeyboardMode.onCreate\n");

        setupActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLog.LOG.log("MessageDialogSwitchToKeyboardMode.onNewIntent\n");

        setupActivity(intent);
    }

    /**
     * The dialog closes only when the address is non-null. With no address, tapping does nothing
     * and the dialog stays open.
     */
    private void sendSwitchToKeyboardMode(String address, View v){
        if(address != null){
            AppLog.LOG.log("MessageDialogSwitchToKeyboardMode.send SwitchToKeyboardMode\n");
            // Passes the fixed mode value 1 to the device manager with the address.
            InstanceHolder.getInstance().setKeyboardMode(address, 1);

            finish();
        }
    }
    /**
     * Unlike the keyboard-mode action, this closes the dialog even when the address is null.
     */
    private void sendDisconnect(String address, View v){
        if(address != null){
            AppLog.LOG.log("MessageDialogSwitchToKeyboardMode.send disconnect\n");
            InstanceHolder.getInstance().disconnect(address);
        }
        finish();
    }


    private void setupActivity(Intent intent){

        final TextView info = (TextView)findViewById(ViewIds.dialogMessage);
        // Both lambdas capture this value, and each setup call replaces both listeners, so taps
        // use the address from the latest intent.
        final String address = intent.getStringExtra("address");
        AppLog.LOG.logFormat("MessageDialogSwitchToKeyboardMode.setupActivity. Addr: %s\n", address);

        Button disconnect = (Button)findViewById(ViewIds.disconnectButton);
        disconnect.setOnClickListener(v -> sendDisconnect(address, v));

        Button switchToKeyboardMode = (Button)findViewById(ViewIds.switchToKeyboardModeButton);
        switchToKeyboardMode.setOnClickListener(v -> sendSwitchToKeyboardMode(address, v));


        String message = intent.getStringExtra("dialog_message");
        if(message != null){
            info.setText(message);
        }else{
            AppLog.LOG.log("MessageDialogWithOpenSettingsActivitySDM.finish2\n");
            finish();
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }
}
