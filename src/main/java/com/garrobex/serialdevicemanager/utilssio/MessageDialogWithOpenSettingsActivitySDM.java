/*
 * Shows a message with Close and Open Settings buttons. Open Settings starts
 * DeviceSettingsActivity for the device address from the intent, and Close ends the dialog. As in
 * the sibling dialogs, "is_finish" closes the dialog, a missing "dialog_message" closes it, and a
 * static flag shows whether an instance is on screen. The address is read under the key "Address"
 * and passed on under "address".
 */
package com.garrobex.serialdevicemanager.utilssio;

import app.MainBroadcastActivity;
import app.ViewIds;
import app.MenuIds;

import app.device.config.AppLog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.DeviceSettingsActivity;

public class MessageDialogWithOpenSettingsActivitySDM extends MainBroadcastActivity {
    static public boolean visible = false;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(MenuIds.messageDialogWithOpenSettings);

        AppLog.LOG.log("MessageDialogWithOpenSettingsActivitySDM.onCreate\n");

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLog.LOG.log("MessageDialogWithOpenSettingsActivitySDM.onNewIntent\n");

        handleIntent(intent);
    }

    private void handleIntent(Intent intent){
        boolean is_finish = intent.getBooleanExtra("is_finish", false);

        if(is_finish) {
            AppLog.LOG.log("MessageDialogWithOpenSettingsActivitySDM.finish1\n");
            finish();
        } else {
            showDialog(intent);
        }
    }

    private void showDialog(Intent intent){

        final TextView info = (TextView)findViewById(ViewIds.dialogMessage);
        final Button ok = (Button)findViewById(ViewIds.closeButton);
        // The key here has a capital "A". An intent that sets only "address" leaves this null, and
        // then Open Settings does nothing.
        final String address = intent.getStringExtra("Address");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button open = (Button)findViewById(ViewIds.openSettingsButton);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not closed here, so it stays open under the settings screen.
                if(address!=null){
                    Intent intent = new Intent(MessageDialogWithOpenSettingsActivitySDM.this, DeviceSettingsActivity.class);
                    intent.putExtra("address", address);
                    // NEW_TASK allows a start from outside an existing task. SINGLE_TOP sends the
                    // intent to a settings screen already on top, through onNewIntent, instead of
                    // creating a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });

        String message = intent.getStringExtra("dialog_message");
        if(message != null){
            info.setText(message);
        }else{
            AppLog.LOG.log("MessageDialogWithOpenSettingsActivitySDM.finish2\n");
            finish();
        }
    }

    /**
     * The flag is static and shared, so it reflects whichever instance started or stopped last.
     */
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
