/*
 * Collects device settings: an address, picked from DeviceListActivity or typed, a four-character
 * PIN, and two on/off options. These are returned to the caller as extras under the public key
 * names. onActivityResult fills the address field and labels from the picked device, and the
 * checkbox listeners keep the two flags current. onSaveClicked validates the fields before
 * returnResult finishes with RESULT_OK; leaving any other way returns the cancelled result set in
 * onCreate.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.bluetooth.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetupBluesnapActivity extends MainBroadcastActivity {
    /**
     * Extra keys the caller uses to read the returned address, PIN and flags.
     */
    public static String deviceAddressExtra = "device_address";
    public static String devicePinExtra = "device_pin";
    public static String autoConnectExtra = "auto_connect";
    public static String authenExtra = "authen";

    boolean autoConnect = false;
    boolean authen = false;
    String deviceAddress = "";
    String deviceName = "";
    String devicePin = "";

    /**
     * Holds this activity for the toasts shown from the save handler.
     */
    Context context = null;

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MenuIds.setup_bluesnap);

        // Default result, replaced only when Save passes validation.
        setResult(Activity.RESULT_CANCELED);
        context = this;
        Button button = (Button) findViewById(ViewIds.button_select_device);
        button.setOnClickListener(this::onPickDeviceClicked);

        CheckBox checkBox = (CheckBox) findViewById(ViewIds.check_auto_connect);
        // The listener reads the box's state, so after each click the flag matches the box.
        checkBox.setOnClickListener(view -> onAutoConnectToggled(checkBox, view));

        CheckBox checkBoxAuthen = (CheckBox) findViewById(ViewIds.check_authen);
        checkBoxAuthen.setOnClickListener(view -> onAuthenToggled(checkBoxAuthen, view));

        button = (Button) findViewById(ViewIds.button_save);
        button.setOnClickListener(this::onSaveClicked);
    }

    private void onAutoConnectToggled(CheckBox  checkBox, View v) {
        autoConnect = checkBox.isChecked();
    }

    private void onAuthenToggled(CheckBox  checkBox, View v) {
        authen = checkBox.isChecked();
    }

    private void onPickDeviceClicked(View view) {
        openDeviceList();
    }


    private void openDeviceList() {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra(DeviceListActivity.EXTRA_REASON, 200);
        serverIntent.putExtra(DeviceListActivity.EXTRA_TITLE, "BlueSnap Setup: Tap target");
        // Request code 1 is what onActivityResult checks to recognise this pick.
        startActivityForResult(serverIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1)  {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the address and name come from the returned extras; a cancelled
                // pick leaves the fields and labels unchanged.
                deviceAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                deviceName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                EditText editText = (EditText) findViewById(ViewIds.edit_device_address);
                editText.setText(deviceAddress);

                TextView edtTextSettings = (TextView) findViewById(ViewIds.text_settings);
                TextView edtTextNotice = (TextView) findViewById(ViewIds.text_notice);
                edtTextSettings.setText(getString(StringIds.settings_prefix) + deviceName);
                edtTextNotice.setText(getString(StringIds.notice_prefix) + deviceName);
            }
        }
    }

    private void onSaveClicked(View view) {
        EditText editText = (EditText) findViewById(ViewIds.edit_device_address);
        // The field is read again here, so an address typed by hand is accepted as well as a
        // picked one.
        deviceAddress = editText.getText().toString();
        // Expects 12 characters once colons are removed, e.g. "00:11:22:33:44:55" gives 12. A
        // mismatch shows a toast and nothing is returned.
        if(deviceAddress.replace(":", "").length() != 12) {
            ToastUtil.show(context, StringIds.invalid_device_address, Toast.LENGTH_LONG);
            return;
        }
        editText = (EditText) findViewById(ViewIds.edit_device_pin);
        devicePin = editText.getText().toString();
        // The PIN is checked for exactly four characters, with the same handling.
        if(devicePin.length() != 4) {
            ToastUtil.show(context, StringIds.invalid_device_pin, Toast.LENGTH_LONG);
            return;
        }

        returnResult();
    }

    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra(deviceAddressExtra, deviceAddress);
        intent.putExtra(devicePinExtra, devicePin);
        intent.putExtra(autoConnectExtra, autoConnect);
        intent.putExtra(authenExtra, authen);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
