/*
 * Lets the user type a message, choose a writing format and optionally append CR-LF, then hands
 * the text back to the calling activity as its result and finishes. It also runs a tag-writing
 * exchange over local broadcasts. sendCmodeCommand asks for a reading-mode change, and the
 * receiver, registered between onResume and onPause, routes each response to showCModeResult or
 * showWriteEpcResult. Their dialogs lead on to writeTag and then back to constant reading. The
 * format, last text and CR-LF choice persist in shared preferences across launches, and
 * waitCModeType records which mode request is pending so the response handler knows what to show.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.bluetooth.ToastUtil;
import app.device.config.AppLog;
import app.device.config.CallbacksSender;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class SendCommandActivity extends MainBroadcastActivity implements AdapterView.OnItemSelectedListener {

    private Spinner formatSpinner = null;
    /**
     * Spinner entries: the position chosen in onItemSelected indexes straight into this array, and
     * the first entry is used until preferences or the spinner change it.
     */
    public static final String[] writingFormats = {"HEX", "ASCII", "DEC", "HEX-BINARY"};
    String writingFormat = writingFormats[0];
    EditText messageInput;
    CheckBox attachCrlf;
    /**
     * Static, so the last sent text outlives the activity instance; onSendClicked overwrites it on
     * each send.
     */
    static String messageData = "";
    String deviceAddress;
    String deviceName;
    ProgressDialog progressDialog;

    /**
     * True between onCreate/onResume and onPause/onDestroy; being static, it reflects whichever
     * instance last set it.
     */
    private static boolean foreground = false;
    /**
     * writeTag sets this to -1 and each mode response increments it, so the first response after a
     * write logs 0; it is only logged.
     */
    int cModeResultCount = -1;
    int deviceType = 0;

    /**
     * Mode last requested by sendCmodeCommand: 0 leads to the read-stopped dialog, 1 to the
     * started toast, and the initial -1 to neither.
     */
    int waitCModeType = -1;
    String tagId = "";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       AppLog.LOG.log("SendCommandActivity\n");

        setContentView(MenuIds.send_command);

        messageInput = (EditText)findViewById(ViewIds.edit_message);
        formatSpinner = (Spinner)findViewById(ViewIds.spinner_format);
        attachCrlf = (CheckBox)findViewById(ViewIds.check_attach_crlf);

        Intent intent = getIntent();
        deviceAddress = intent.getStringExtra("connected_device_address");
        deviceName = intent.getStringExtra("connected_device_name");
        deviceType = intent.getIntExtra("connected_device_type", 0);

        // Must follow the findViewById calls because it writes into the checkbox and text field.
        // It must also precede the spinner setup so the stored format is the one selected.
        loadPreferences();

        formatSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, writingFormats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);
        formatSpinner.setSelection(adapter.getPosition(writingFormat));

        Button button = (Button) findViewById(ViewIds.button_send);
        button.setOnClickListener(this::onSendClicked);

        // Default result, so leaving with Back returns cancelled; only onSendClicked replaces it
        // with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        foreground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a shown progress dialog from outliving the activity's window.
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog=null;
        }

        // Saving on destroy keeps the text, format and CR-LF choice even when the user leaves
        // without sending.
        savePreferences();
        foreground = false;
        CallbacksSender.getInstance().sendShowActivity(4, 0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
        writingFormat = writingFormats[pos];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){
    }

    @Override
    public void onPause() {
        super.onPause();
        foreground = false;
        // Pairs with the registration in onResume, so responses that arrive while paused are not
        // handled by this instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        IntentFilter intentFilter = new IntentFilter("write_epc_cmode_cmd_response");
        intentFilter.addAction("write_epc_result");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
    }

    private void  onReadContinue(DialogInterface dialogInterface, int i) {
        AppLog.LOG.log("WriteTagActivity.showWriteEpcResult. Pressed: Continue\n");
        // Posting defers the next step until this click handler returns, after the dialog below
        // has been dismissed.
        new Handler(Looper.getMainLooper()).post(this::startConstantReading);
        dialogInterface.dismiss();
    }

    private void showProgress(String title, String message) {
        // Only one progress dialog is kept: a showing one is dismissed before the field is
        // replaced.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(this::dismissProgress);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        AppLog.LOG.logf("WriteTagActivity.startProgress: Title:%s Message:%s\n", title, message);
        progressDialog.show();
    }

    private void dismissProgress(DialogInterface dialog) {
        progressDialog.dismiss();
    }

    /**
     * Requests mode 1 and shows a spinner that showCModeResult stops when the response arrives.
     */
    private void startConstantReading() {
        // turn on reading
        sendCmodeCommand(1);
        showProgress("Constant reading starting", "Waiting");
    }

    private void  onWriteClicked(DialogInterface dialogInterface, int i) {
        AppLog.LOG.log("tapWriteEPC.onClick.Write(do send write tag)\n");
        new Handler(Looper.getMainLooper()).post(this::startWriteTag);
        dialogInterface.dismiss();
    }

    void sendCmodeCommand(int cmodeSetting) {
        AppLog.LOG.logf("WriteTagActivity.sendCmodeComd: %d\n", cmodeSetting);
        // Recorded before broadcasting so the response, whenever it comes, is matched against this
        // request.
        waitCModeType = cmodeSetting;
        Intent intent =  new Intent("write_epc_cmode_cmd");
        intent.putExtra("address", deviceAddress);
        intent.putExtra("cmode", cmodeSetting);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void startWriteTag() {                                              
        showProgress(getString(StringIds.write_tag_title), getString(StringIds.write_tag_message));
        writeTag(deviceAddress, tagId);
    }

    private void showWriteEpcResult(int result) {
        stopProgress();
        AppLog.LOG.logf("WriteTagActivity.showWriteEpcResult: %d\n", result);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(result == 0)
            builder.setMessage("Write EPC successful, tap continue to enable read");
        else
            builder.setMessage(String.format("Write EPC failed [error: %d], tap continue to enable read", result));

        builder.setCancelable(false);
        builder.setPositiveButton("Continue", this::onReadContinue);
        builder.show();

    }

    public void writeTag(String deviceAddress, String tagId) {
        DeviceHandler deviceHandler = InstanceHolder.getInstance().getBluetoothSppHandler();
        SioDevice regDev = DeviceRegistry.getInstance().getDeviceByAddress(deviceAddress);
        regDev.setEnabled(true);
        // The device is enabled and the tag id saved before the write is sent. Without a handler
        // these two steps still happen, but no write is requested.
        DeviceDatabaseFactory.getInstance().saveTagId(regDev, tagId);

        AppLog.LOG.logf("WriteTagActivity.WriteTagActivity.  TagID = %s\n", tagId);

        if (deviceHandler != null) {
            deviceHandler.writeId(deviceAddress, tagId);
        }
        // Resets the counter so the next mode response counts from 0.
        cModeResultCount = -1;
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public  void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("write_epc_cmode_cmd_response".equals(action)) {
                String address = intent.getStringExtra("device_address");
                // A missing extra reads as 0.
                int cmodeResult =  intent.getIntExtra("cmode_result", 0);
                AppLog.LOG.logf("WriteTagActivity.EVENT_WRITE_EPC_CMODE_RESPONSE[%s]: %d\n", address, cmodeResult);
                onCModeResult(SendCommandActivity.this, cmodeResult);
            }
            else if("write_epc_result".equals(action)) {
                String address = intent.getStringExtra("device_address");
                // A missing extra reads as 0, which showWriteEpcResult reports as success.
                int writeResult = intent.getIntExtra("writeresult", 0);
                AppLog.LOG.logf("WriteTagActivity.EVENT_WRITE_EPC_RESULT[%s]: %d\n", address, writeResult);
                onWriteEpcResult(SendCommandActivity.this, writeResult);
            }
        }
    };

    /**
     * Static forwarders that call the instance's private handlers from the receiver.
     */
    static void  onCModeResult(SendCommandActivity instance, int result) {
        instance.showCModeResult(result);
    }

    static void  onWriteEpcResult(SendCommandActivity instance, int result) {
        instance.showWriteEpcResult(result);
    }

    private void stopProgress() {
        AppLog.LOG.log("WriteTagActivity.stopProgress\n");
        if(progressDialog != null && progressDialog!=null && progressDialog.isShowing()) {
            AppLog.LOG.log("WriteTagActivity.stopProgress. stopped\n");
            progressDialog.dismiss();
        }
    }

    private void showCModeResult(int result) {
        cModeResultCount++;     // starts with -1
        AppLog.LOG.logf("WriteTagActivity.showCModeResult: iWaitCModeType:%d, iCModeResult: %d\n", waitCModeType, cModeResultCount);

        stopProgress();

        // The pending request decides the outcome. After mode 0 the user is asked to present a tag
        // and tap Write, and after mode 1 a toast confirms reading. Any other value only stops the
        // progress.
        if(waitCModeType == 0)
            showReadStoppedDialog();
        else if(waitCModeType == 1)
            ToastUtil.show(this, "Constant reading started", Toast.LENGTH_LONG);
    }

    void showReadStoppedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Reading stopped, put tag in view and tap write");
        builder.setCancelable(false);
        builder.setPositiveButton("Write", this::onWriteClicked);
        builder.show();
    }

    public void loadPreferences() {
        // Mode 0 is MODE_PRIVATE; savePreferences writes the same file and keys.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SDM-prefs", 0);
        writingFormat = prefs.getString("writing_format", writingFormat);
        String storedTagId = prefs.getString("stored_tag_id", "");

        boolean attachCRLF = prefs.getBoolean("send_cmd_last_attach_CRLF", false);
        attachCrlf.setChecked(attachCRLF);
        // The text field is filled from the stored tag id key, which savePreferences writes back
        // from this same field.
        messageInput.setText(storedTagId);
    }

    public void savePreferences() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SDM-prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("writing_format", writingFormat);
        editor.putString("stored_tag_id", messageInput.getText().toString());
        editor.putBoolean("send_cmd_last_attach_CRLF", attachCrlf.isChecked());
        // commit writes synchronously, so the values are stored before the caller goes on to
        // finish.
        editor.commit();
    }

    private void onSendClicked(View v) {
        // Example: text 41 54 with CR-LF checked gives "41 54\r\n". The result carries only this
        // text; the selected format is kept only in preferences.
        messageData = messageInput.getText().toString();
        if(attachCrlf.isChecked()) {
            messageData += "\r\n";
        }
        Intent intent = new Intent();
        intent.putExtra("com.garrobex.serialdevicemanager.bt_message_data", messageData);
        savePreferences();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


}
