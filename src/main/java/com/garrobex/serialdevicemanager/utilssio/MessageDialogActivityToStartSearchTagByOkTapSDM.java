/*
 * Shows a message dialog whose OK button asks the device manager to send a scan command to the
 * device in the "address" extra, then closes. With no address, OK only closes. As in the other
 * dialogs, "is_finish" closes the dialog, a missing message closes it, and a static flag shows
 * whether an instance is on screen.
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

public class MessageDialogActivityToStartSearchTagByOkTapSDM extends MainBroadcastActivity {
    static public boolean visible = false;
    /**
     * Taken from the latest intent, even one that only closes the dialog. The OK handler reads it
     * when tapped, not when the dialog was set up.
     */
    private String address;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(MenuIds.messageDialog);

        AppLog.LOG.log("MessageDialogActivityToStartSearchTagByOkTapSDM.onCreate\n");

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLog.LOG.log("MessageDialogActivityToStartSearchTagByOkTapSDM.onNewIntent\n");

        handleIntent(intent);
    }

    private void handleIntent(Intent intent){
        boolean is_finish = intent.getBooleanExtra("is_finish", false);
        // Read before the is_finish check, so a closing intent also updates the stored address.
        address = intent.getStringExtra("address");
        if(is_finish) {
            AppLog.LOG.log("MessageDialogActivityToStartSearchTagByOkTapSDM.finish1\n");
            finish();
        } else {
            showDialog(intent);
        }

    }


    private void showDialog(Intent intent){

        final TextView info = (TextView)findViewById(ViewIds.dialogMessage);
        final Button ok = (Button)findViewById(ViewIds.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the intent had no "address" extra. The scan is then skipped, but the
                // dialog still closes.
                if(address!=null){
                    AppLog.LOG.log("MessageDialogActivityToStartSearchTagByOkTapSDM.send scan\n");
                    InstanceHolder.getInstance().sendScanCommand(address);
                }
                finish();
            }
        });

        String message = intent.getStringExtra("dialog_message");
        if(message != null){
            info.setText(message);
        }else{
            AppLog.LOG.log("MessageDialogActivitySDM.finish2\n");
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
