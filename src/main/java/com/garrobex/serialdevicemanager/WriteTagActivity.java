/*
 * Takes a tag ID typed by the user and converts it to a hex string according to the chosen format.
 * For most devices it hands the ID back in a result intent. For device type 24 it writes the ID
 * itself: it broadcasts a command to stop constant reading, waits on resultReceiver, asks the user
 * to confirm, writes through the Bluetooth SPP handler, waits for the write result, then restarts
 * reading. cModeType records which command the next response belongs to. The format and entered
 * text persist in "SDM-prefs".
 */
package com.garrobex.serialdevicemanager;

import rfid.scanner.ScanSettings2;

import app.MainBroadcastActivity;
import app.ViewIds;
import app.LayoutIds;
import app.StringIds;

import app.device.config.AppLog;
import app.device.config.CallbacksSender;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import app.bluetooth.ToastUtil;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigInteger;
import java.util.Objects;

public class WriteTagActivity extends MainBroadcastActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Spinner choices; formatTag compares writingFormat against these entries by index, so their
     * order and spelling tie the two together.
     */
    public final static String[] formats = {"HEX", "ASCII", "DEC", "HEX-BINARY"};
    EditText tagText;

    /**
     * Set true in onCreate and onResume, false in onPause and onDestroy.
     */
    private static boolean resumed;

    private Spinner formatSpinner = null;
    String writingFormat = formats[0];
    String deviceAddress;
    String deviceName;
    int deviceType = 0;
    ProgressDialog progressDialog;

    /**
     * The command last broadcast: 0 stops reading before a write, 1 restarts reading, and -1 means
     * none yet. showCModeResult reads it to decide what a response means.
     */
    int cModeType = -1;
    /**
     * Counts command responses for logging; writeTagToDevice resets it to -1.
     */
    int cModeResultCount = -1;

    // Records the last tag text entered for writing.
    static String lastTagText = "";

    /**
     * The formatted ID to write. onWriteButtonClicked sets it, and startWriteEpc reads it later,
     * after the user confirms.
     */
    String tagValue = "";

    /**
     * Dispatches the two broadcasts that end each waiting step: a constant-mode command response
     * goes to showCModeResult, and a write outcome goes to showWriteEpcResult. A missing
     * "writeresult" extra reads as 0, which showWriteEpcResult reports as success.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("write_epc_cmode_cmd_response".equals(action)) {
                String address = intent.getStringExtra("device_address");
                int cModeResult = intent.getIntExtra("cmode_result", 0);
                AppLog.LOG.logFormat("WriteTagActivity.EVENT_WRITE_EPC_CMODE_RESPONSE[%s]: %d\n", address, cModeResult);
                WriteTagActivity.this.showCModeResult(cModeResult);

            } else if ("write_epc_result".equals(action)) {
                String address = intent.getStringExtra("device_address");
                int writeResult = intent.getIntExtra("writeresult", 0);
                AppLog.LOG.logFormat("WriteTagActivity.EVENT_WRITE_EPC_RESULT[%s]: %d\n", address, writeResult);
                WriteTagActivity.this.showWriteEpcResult(writeResult);
            }
        }
    };

    /**
     * Handles a command response by closing the waiting spinner and acting on cModeType. After a
     * stop (0) it asks the user to place the tag and confirm. After a restart (1) it shows a
     * toast.
     */
    private void showCModeResult(int cModeResult) {
        cModeResultCount++;
        AppLog.LOG.logFormat("WriteTagActivity.showCModeResult: iWaitCModeType:%d, iCModeResult: %d\n", cModeType, cModeResultCount);
        stopProgress();
        int cModeAction = cModeType;

        if (cModeAction == 0) {
            showWriteDialog();
        } else if (cModeAction == 1) {
            ToastUtil.show(this, "Constant reading started", Toast.LENGTH_LONG);
        }
    }

    /**
     * Final step of the device-24 flow: asks the device to resume constant reading and keeps a
     * spinner up until the response arrives.
     */
    private void startConstantReading() {
        sendCModeCommand(1);
        showProgress("Constant reading starting", "Waiting");
    }

    private void dismissProgress(DialogInterface dialog) {
        progressDialog.dismiss();
    }

    /**
     * Dismisses any spinner still showing before creating a new one, so only the latest dialog
     * stays on screen; cancelling it simply dismisses it.
     */
    private void showProgress(String title, String message) {
        Dialog progress = progressDialog;
        if (progress != null && progress.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(this::dismissProgress);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        AppLog.LOG.logFormat("WriteTagActivity.startProgress: Title:%s Message:%s\n", title, message);
        progressDialog.show();
    }

    /**
     * Posts the write to the main looper instead of running it inline, so it starts after this
     * click callback has returned and the dialog has been dismissed.
     */
    private void onWriteConfirmed(DialogInterface dialog, int which) {
        AppLog.LOG.log("tapWriteEPC.onClick.Write(do send write tag)\n");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::startWriteEpc);

        dialog.dismiss();
    }

    /**
     * Same posting pattern as onWriteConfirmed, here restarting constant reading once the user
     * acknowledges the write outcome.
     */
    private void onReadContinue(DialogInterface dialog, int which) {
        AppLog.LOG.log("WriteTagActivity.showWriteEpcResult. Pressed: Continue\n");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::startConstantReading);

        dialog.dismiss();
    }

    /**
     * Shows the writing spinner first; the write result broadcast later closes it through
     * showWriteEpcResult.
     */
    private void startWriteEpc() {
        showProgress(getString(StringIds.writingTitle), getString(StringIds.writingMessage));
        writeTagToDevice(deviceAddress, tagValue);
    }

    /**
     * Result 0 counts as success, and any other value is shown as an error code. Either way, the
     * non-cancelable dialog's one button restarts reading.
     */
    private void showWriteEpcResult(int writeResult) {
        stopProgress();
        AppLog.LOG.logFormat("WriteTagActivity.showWriteEpcResult: %d\n", writeResult);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(writeResult == 0 ? "Write EPC successful, tap continue to enable read" : String.format("Write EPC failed [error: %d], tap continue to enable read", writeResult));
        ad.setCancelable(false);
        // Continue re-enables constant reading
        ad.setPositiveButton("Continue", this::onReadContinue);
        ad.show();
    }

    /**
     * HEX validates the input and left-pads it to 24 digits: "ABC" becomes 21 zeros plus "ABC".
     * ASCII hex-encodes the bytes and pads: "AB" becomes "4142" with 20 leading zeros. DEC
     * converts to hex and pads: "255" becomes "ff" with 22 zeros, in lowercase because
     * BigInteger.toString emits lowercase. HEX-BINARY passes the text through unchanged. Invalid
     * HEX or DEC input, including an empty string, throws NumberFormatException to the caller.
     */
    private String formatTag(String original) {
        AppLog.LOG.logFormat("formatTag: %s (%s)\n", original, writingFormat);
        String newTagId = "";

        if (writingFormat.contentEquals(formats[0])) {
            // Hex; throws NumberFormatException on non-hex input
            new BigInteger(original, 16);
            newTagId = padTo24(original);
        } else if (writingFormat.contentEquals(formats[1])) {
            // Ascii
            String tagHex = toAsciiHex(original);
            newTagId = padTo24(tagHex);
        } else if (writingFormat.contentEquals(formats[2])) {
            // Decimal
            String tagHex = decimalToHex(original);
            newTagId = padTo24(tagHex);
        } else if (writingFormat.contentEquals(formats[3])) {
            // HEX binary
            newTagId = original;
        }

        AppLog.LOG.logFormat("formatted tag: %s\n", newTagId);

        AppLog.LOG.logFormat("padded tag: %s\n", newTagId);

        return newTagId;
    }

    /**
     * Encodes each byte of the string's default-charset bytes as two uppercase hex digits, e.g.
     * "Hi" gives "4869"; null or empty input gives an empty string.
     */
    private String toAsciiHex(String asciiValue) {
        StringBuilder hexValue = new StringBuilder();
        if (asciiValue != null && asciiValue.length() > 0) {
            byte[] bytes = asciiValue.getBytes();
            for (int i = 0; i < bytes.length; i++) {
                hexValue.append(String.format("%02X", bytes[i]));
            }
        }
        return hexValue.toString();
    }

    /**
     * Parses base 10 and returns lowercase base-16 digits without padding; empty or non-digit
     * input throws NumberFormatException.
     */
    private String decimalToHex(String original) {
        BigInteger b = new BigInteger(original, 10);
        return b.toString(16);
    }

    /**
     * Does nothing when no spinner exists or it is already hidden.
     */
    private void stopProgress() {
        AppLog.LOG.log("WriteTagActivity.stopProgress\n");
        Dialog progress = progressDialog;
        if (progress != null && progress.isShowing()) {
            AppLog.LOG.log("WriteTagActivity.stopProgress. stopped\n");
            progressDialog.dismiss();
        }
    }

    /*
     * Returns the string prepended with leading zeros up to a length of 24.
     * If the string is 24 or longer the original string is returned unaltered.
     */
    private String padTo24(String original) {
        StringBuilder z = new StringBuilder();
        int padLength = 24 - original.length();
        for (int i = 0; i < padLength; i++) {
            z.append("0");
        }
        z.append(original);
        return z.toString();
    }

    /**
     * Stores the chosen format in the connected device's scan settings through the registry.
     * Nothing happens when the intent carried no address or the registry has no device for it.
     */
    private void setScannerFormat(String format) {
        AppLog.LOG.log("WriteTagActivity setScannerWriteTagFormat\n");
        if (deviceAddress != null) {
            SioDevice bd = DeviceRegistry.getInstance().getDeviceByAddress(deviceAddress);
            if (bd != null) {
                ScanSettings2 ss = bd.getScanSettings();
                // Update device's settings only if the format was changed
                if (!Objects.equals(ss.writeIdFormat, format)) {
                    ss.writeIdFormat = format;
                    DeviceRegistry.getInstance().setScanSettings(deviceAddress, ss);
                }
            }
        } else {
            AppLog.LOG.log("WriteTagActivity setScannerWriteTagFormat m_strConnectedDevice NULL\n");
        }
    }

    /**
     * Validates, formats and saves the entered text, then either returns it or, for device type
     * 24, starts the stop-write-restart sequence. Empty input fails differently per format: HEX
     * and DEC throw and show the non-hex error, ASCII becomes 24 zeros and proceeds, and
     * HEX-BINARY stays empty and shows the empty-value toast.
     */
    private void onWriteButtonClicked(View view) {

        // Remember the tag value
        lastTagText = tagText.getText().toString();

        // Store the value in the data to be returned
        Intent data = new Intent();

        // tagValue starts as the raw text and takes the formatted value only if formatTag
        // succeeds.
        String newTagId = tagValue = lastTagText;
        try {
            newTagId = formatTag(tagValue);
            tagValue = newTagId;
        } catch (NumberFormatException e) {
            AppLog.LOG.log("WriteTagActivity NumberFormatException\n");
            showError("Error: Non-HEX chars in value");
            return;
        }

        if (newTagId != null && newTagId.length() > 0) {

            // Padded formats always yield at least 24 characters, so this rejection of lengths 13
            // to 15 can only hit HEX-BINARY input, e.g. a 14-digit value.
            if (tagValue.length() > 12 && tagValue.length() < 16) {
                ToastUtil.show(getApplicationContext(), StringIds.invalidLengthError, Toast.LENGTH_LONG);
                return;
            }

            setScannerFormat(writingFormat);
            saveState();

            // Other device types hand the ID back in the result intent. Type 24 first stops
            // constant reading, and the write follows once the response arrives and the user
            // confirms.
            if (deviceType != 24) {
                AppLog.LOG.log("do send write tag\n");
                data.putExtra("com.garrobex.serialdevicemanager.bt_message_data", tagValue);
                setResult(RESULT_OK, data);
                finish();
            } else {
                sendCModeCommand(0);
                showProgress("Constant reading stopping", "Waiting");
            }
        } else {
            ToastUtil.show(getApplicationContext(), StringIds.emptyValueError, Toast.LENGTH_LONG);
        }
    }

    /**
     * Records the command in cModeType before broadcasting, so showCModeResult interprets the
     * matching response against it.
     */
    void sendCModeCommand(int iCModeVal) {
        AppLog.LOG.logFormat("WriteTagActivity.sendCmodeComd: %d\n", iCModeVal);
        cModeType = iCModeVal;

        Intent cModeIntent = new Intent("write_epc_cmode_cmd");
        cModeIntent.putExtra("address", deviceAddress);
        cModeIntent.putExtra("cmode", iCModeVal);

        LocalBroadcastManager.getInstance(this).sendBroadcast(cModeIntent);
    }

    /**
     * Marks the device enabled, stores the ID in the device database, then sends it over Bluetooth
     * SPP when a handler exists. The spinner from startWriteEpc stays up until a
     * "write_epc_result" broadcast arrives.
     */
    public void writeTagToDevice(String address, String id) {
        DeviceHandler btService = InstanceHolder.getInstance().getBluetoothSppHandler();
        SioDevice bd = DeviceRegistry.getInstance().getDeviceByAddress(address);
        bd.setEnabled(true);
        DeviceDatabaseFactory.getInstance().saveTagId(bd, id);
        AppLog.LOG.logFormat("WriteTagActivity.WriteTagActivity.  TagID = %s\n", id);
        if (btService != null) {
            btService.writeId(address, id);
        }
        cModeResultCount = -1;
    }

    /**
     * Restores the format, keeping the current default when none is stored, and the last entered
     * text. onCreate calls it before building the spinner, so the restored format can be selected.
     */
    public void loadSavedState() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SDM-prefs", Context.MODE_PRIVATE);
        writingFormat = prefs.getString("writing_format", writingFormat);
        String text = prefs.getString("stored_tag_id", "");
        tagText.setText(text);
    }

    /**
     * Called on a valid write and again in onDestroy. It stores the text field as typed, not the
     * formatted ID.
     */
    public void saveState() {

        SharedPreferences sp = getApplicationContext().getSharedPreferences("SDM-prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("writing_format", writingFormat);
        editor.putString("stored_tag_id", tagText.getText().toString());
        editor.commit();
    }

    void showWriteDialog() {

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage("Reading stopped, put tag in view and tap write");
        ad.setCancelable(false);
        ad.setPositiveButton("Write", this::onWriteConfirmed);
        ad.show();
    }

    public void showError(String msg) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(msg);
        ad.setCancelable(false);
        ad.setPositiveButton(android.R.string.ok, null);
        ad.show();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.LOG.log("WriteTagActivity\n");

        // Set layout
        setContentView(LayoutIds.tagLayout);

        // Find needed views
        tagText = (EditText) findViewById(ViewIds.tagText);
        formatSpinner = (Spinner) findViewById(ViewIds.formatSpinner);

        /* Get the intent which started this activity. */
        Intent intent = getIntent();
        // Device type 24 selects the in-activity write sequence; a missing extra reads as 0.
        deviceAddress = intent.getStringExtra("connected_device_address");
        deviceName = intent.getStringExtra("connected_device_name");
        deviceType = intent.getIntExtra("connected_device_type", 0);
        loadSavedState();

        formatSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);
        // Selects the restored format in the spinner; onItemSelected then keeps writingFormat in
        // step with later choices.
        formatSpinner.setSelection(adapter.getPosition(writingFormat));

        // Add set EPC listener
        Button writeButton = (Button) findViewById(ViewIds.writeTagButton);
        writeButton.setOnClickListener(this::onWriteButtonClicked);

        // Leaving the screen without a successful hand-back reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        resumed = true;

        // Paired with sendShowActivity(4, 0) in onDestroy.
        CallbacksSender.getInstance().sendShowActivity(4, 1);
    } //onCreate


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any progress dialog so none outlives the activity's window.
        Dialog progress = progressDialog;
        if (null != progress) {
            progress.dismiss();
            progressDialog = null;
        }

        saveState();
        resumed = false;
        CallbacksSender.getInstance().sendShowActivity(4, 0);
    } //onDestroy

    //OnItemSelectedListener methods
    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // pos indexes formats because the adapter was built from that array.
        writingFormat = formats[pos];
    }

    @Override
    public void onNothingSelected(AdapterView arg0) {
    }
    //End OnItemSelectedListener methods

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Pausing stops delivery, so responses that arrive while the activity is in the background
        // are not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Listens for both the command response and the write result while the activity is in the
        // foreground.
        IntentFilter intentFilter = new IntentFilter("write_epc_cmode_cmd_response");
        intentFilter.addAction("write_epc_result");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
    }


} //whole class
