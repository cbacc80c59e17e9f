/*
 * Shows a yes/no dialog that can switch off user data posting for one scanner, identified by the
 * "address" extra. Yes loads that scanner's settings, sets the posting format to the first
 * ScannerConstants.ndefModes entry, saves them back and closes. No just closes. An intent whose
 * "is_finish" extra is true closes the dialog instead, and a new intent to a running instance is
 * handled the same way as the first one.
 */
package com.garrobex.serialdevicemanager.utilssio;

import rfid.scanner.ScanSettings2;
import rfid.scanner.ScannerConstants;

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

public class DisableUserDataPostDialogActivity extends MainBroadcastActivity {

    /**
     * Set in onCreate before handleIntent runs, so it is ready before the Yes handler can use it.
     */
    AppLog manager;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(MenuIds.disableUserDataPostDialog);

        manager = InstanceHolder.getInstance();

        AppLog.LOG.log("DisableUserDataPostDialogActivity\n");

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLog.LOG.log("DisableUserDataPostDialogActivity.onNewIntent\n");

        handleIntent(intent);
    }

    /**
     * The "is_finish" extra defaults to false, so an intent without it opens the dialog.
     */
    private void handleIntent(Intent intent){
        boolean is_finish = intent.getBooleanExtra("is_finish", false);

        if(is_finish) {
            AppLog.LOG.log("DisableUserDataPostDialogActivity.finish1\n");
            finish();
        } else {
            showDialog(intent);
        }
    }

    private void showDialog(Intent intent){
        final String message = intent.getStringExtra("dialog_message");
        final String address = intent.getStringExtra("address");

        final TextView info = (TextView)findViewById(ViewIds.dialogMessage);
        final Button yes = (Button)findViewById(ViewIds.yesButton);


        // Each call replaces the earlier listener, so Yes always uses the address from the latest
        // intent.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //switch user data post off
                ScanSettings2 scanSettings2 = manager.getScannerSettings(address);
                // Only the posting format changes. Every other field of the loaded settings is
                // saved back as it was read.
                scanSettings2.userDataPostingFormat = ScannerConstants.ndefModes[0];
                manager.saveScannerSettings(address, scanSettings2);
                finish();
            }
        });

        final Button no = (Button)findViewById(ViewIds.noButton);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The dialog is never left showing without text: a missing "dialog_message" closes it.
        if(message != null){
            info.setText(message);
        }else{
            AppLog.LOG.log("DisableUserDataPostDialogActivity.finish2\n");
            finish();
        }
    }

}
