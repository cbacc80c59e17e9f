/*
 * Shows the text from the "dialog_message" extra with one OK button that closes the dialog. An
 * intent whose "is_finish" extra is true closes it instead. When there is no message, the dialog
 * closes at once. A static flag shows whether an instance is on screen at that moment.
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

public class MessageDialogActivitySDM extends MainBroadcastActivity {
    /**
     * True from onStart to onStop. It is static, so all instances share one value, and the last
     * start or stop sets it.
     */
    static public boolean visible = false;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(MenuIds.messageDialog);

        AppLog.LOG.log("MessageDialogActivitySDM.onCreate\n");

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLog.LOG.log("MessageDialogActivitySDM.onNewIntent\n");

        handleIntent(intent);
    }

    /**
     * Used both for the first intent and for intents sent later to the running instance, so a
     * sender can close the dialog with "is_finish".
     */
    private void handleIntent(Intent intent){
        boolean is_finish = intent.getBooleanExtra("is_finish", false);

        if(is_finish) {
            AppLog.LOG.log("MessageDialogActivitySDM.finish1\n");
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
                finish();
            }
        });

        // With no message, the dialog closes right after the OK listener is set.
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
