/*
 * Lets the user confirm locking an RFID tag and hands a payload string back to the activity that
 * launched it. On creation the "device_name" extra is checked with ScannerHandler.isRs4. For such
 * devices the lock-type spinner is hidden and one confirm dialog returns an empty payload.
 * Otherwise the spinner selection picks a fixed payload in a second dialog. The result starts as
 * RESULT_CANCELED, and only returnPayload replaces it with RESULT_OK before finishing. Creation
 * and destruction are reported to CallbacksSender.
 */
package com.garrobex.serialdevicemanager;

import rfid.scanner.ScannerHandler;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.CallbacksSender;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class LockTagActivity extends MainBroadcastActivity {

    Spinner spinner;
    TextView statusText;
    private static boolean resumed = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(MenuIds.activity_lock_tag);
        spinner = (Spinner) findViewById(ViewIds.lock_type_spinner);
        statusText = (TextView) findViewById(ViewIds.lock_info_text);
        Button lockBtn = (Button) findViewById(ViewIds.lock_button);
        // The extra may be absent, giving null; every isRs4 check below tests for null first, so
        // such launches take the spinner path.
        final String deviceName = getIntent().getStringExtra("device_name");

        if (deviceName != null && ScannerHandler.isRs4(deviceName)) {
            statusText.setText("LOCK tag command will prevent future writing of tags user memory");
        }

        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided at click time with the same test used at creation, so RS4 devices never
                // read the spinner, which is hidden for them.
                if (deviceName != null && ScannerHandler.isRs4(deviceName)) {
                    showLockConfirmDialog(LockTagActivity.this);
                } else {
                    // The chosen entry's text becomes the lock type and must match a case in
                    // showLockChoiceDialog's switch for any result to be returned.
                    String typeToLock = (String) spinner.getSelectedItem();
                    showLockChoiceDialog(LockTagActivity.this, typeToLock);
                }
            }
        });

        // Leaving by back navigation or any route other than a confirmed lock reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        resumed = true;

        // Report this activity as shown (1); onDestroy reports it closed (0)
        CallbacksSender.getInstance().sendShowActivity(6, 1);

        if (deviceName != null && ScannerHandler.isRs4(deviceName)) {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resumed = false;
        CallbacksSender.getInstance().sendShowActivity(6, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Takes the activity as a parameter so the dialog listeners can set its result and finish it.
     */
    static void showLockConfirmDialog(final LockTagActivity c) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(c);
        // The dialog closes only through its buttons; Cancel just logs, leaving the activity open
        // with the canceled result.
        builder.setCancelable(false);
        builder.setTitle("After LOCK, user memory of the chip can't be written");
        builder.setMessage(c.getString(StringIds.lock_dialog_text));
        builder.setPositiveButton(c.getString(StringIds.lock_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.LOG.write("showRS4Prompt Lock pressed\n");
                        // The RS4 path returns RESULT_OK with an empty "payload" extra rather than
                        // one of the fixed strings used for the other devices.
                        returnPayload(c, "");

                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.LOG.write("showRS4Prompt Cancel pressed\n");
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the payload under "payload", marks the result RESULT_OK and finishes, so the caller
     * receives exactly this payload.
     */
    static void returnPayload(LockTagActivity activity, String payload) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("payload", payload);
        activity.setResult(RESULT_OK, resultIntent);
        activity.finish();
    }

    static void showLockChoiceDialog(final LockTagActivity c, final String type) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(c);
        builder.setCancelable(false);
        // The type is appended directly to the prompt text, e.g. the prompt followed by "TID",
        // with no separator added here.
        builder.setTitle(c.getString(StringIds.lock_prompt) + type);
        builder.setMessage(c.getString(StringIds.lock_dialog_text));
        builder.setPositiveButton(c.getString(StringIds.lock_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.LOG.write("Lock pressed\n");
                        // Each known type maps to one fixed payload; any other type hits default,
                        // so the dialog closes without finishing and the result stays
                        // RESULT_CANCELED.
                        switch (type) {
                            case "TID":
                                returnPayload(c, "0303FF");
                                break;
                            case "USER":
                                returnPayload(c, "00C3FF");
                                break;
                            case "EPC":
                                returnPayload(c, "0C03FF");
                                break;
                            default:
                                break;
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.LOG.write("Cancel pressed\n");
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
