/*
 * Edits which credential types an RS4 reader accepts, through nine check boxes bound to one
 * Rs4ContactlessConfig. The device address arrives in the fragment arguments. onCreate resolves
 * the device and the Bluetooth SPP handler, registers a local broadcast receiver, then requests a
 * read; a "rs4_configuration" broadcast carrying the config fills the boxes. Writing builds a new
 * config from the boxes and hands it to the handler. Read and write both run only when the device
 * state equals 3, and otherwise show a toast.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import app.bluetooth.ToastUtil;

import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import nfc.config.Rs4ContactlessConfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Rs4ConfigFragment extends PreferenceFragment implements RS4ContactlessConfigSettingsActivitySDM.ContactlessBackListener {
    /**
     * A static bridge the anonymous receiver uses to reach the private populate method.
     */
    static void applyConfig(Rs4ConfigFragment fragment, Rs4ContactlessConfig config) {
    	fragment.populateCheckboxes(config);
    }

    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the config as a serializable extra under "rs4_config"; the cast fails for
            // any other type.
            Rs4ContactlessConfig config = (Rs4ContactlessConfig) intent.getSerializableExtra("rs4_config");
            Rs4ConfigFragment.applyConfig(Rs4ConfigFragment.this, config);
        }
    };

    String deviceAddress;

    /**
     * Storing the address in the arguments bundle lets it survive fragment recreation, when
     * onCreate reads it again.
     */
    public static Rs4ConfigFragment newInstance(String address) {
    	Rs4ConfigFragment f = new Rs4ConfigFragment();

    	Bundle args = new Bundle();
    	args.putString("deviceAddress", address);

    	f.setArguments(args);
    	return f;
    }

    CheckBoxPreference iso14443aPref;
    CheckBoxPreference iso14443bPref;
    CheckBoxPreference felicaPref;
    CheckBoxPreference iClass14443bPref;
    CheckBoxPreference iClass15693Pref;
    CheckBoxPreference iso15693Pref;
    CheckBoxPreference proxPref;
    CheckBoxPreference blePref;
    CheckBoxPreference configCardsPref;

    SioDevice device;
    com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler bluetoothService;

    /**
     * Each box is paired with one getter here and with the matching setter in
     * writeCredentialTypes, so a read followed by a write sends back the same flags. Change both
     * places together.
     */
    private void populateCheckboxes(Rs4ContactlessConfig config) {
        this.iso14443aPref.setChecked(config.getAllTags());
        this.iso14443bPref.setChecked(config.getHfTags());
        this.felicaPref.setChecked(config.getLfTags());
        this.iClass14443bPref.setChecked(config.getIso14443aTags());
        this.iClass15693Pref.setChecked(config.getIso15693Tags());
        this.iso15693Pref.setChecked(config.getFelicaTags());
        this.proxPref.setChecked(config.getMifareTags());
        this.blePref.setChecked(config.getLegicTags());
        this.configCardsPref.setChecked(config.getTopazTags());
    }

    @Override
    public void onBackRequested() {
        this.getActivity().finish();
    }

    public void readCredentialTypes() {
        // Only starts a read; the values arrive later through configReceiver.
        if (this.device.getState() == 3) {
            this.bluetoothService.startRs4ContactlessRead(deviceAddress);
            ToastUtil.show(this.getActivity(), "Reading RS4 Credential Types ...", 0);
        } else {
            ToastUtil.show(this.getActivity(), "No device connected", 0);
        }
    }

    /**
     * The target of the write is the deviceAddress parameter, which shadows the field.
     */
    public void writeCredentialTypes(String deviceAddress) {
        if (this.device.getState() == 3) {
            // A fresh config is filled from the current box states rather than from the last one
            // read.
            Rs4ContactlessConfig config = new Rs4ContactlessConfig();
            config.setAllTags(iso14443aPref.isChecked());
            config.setHfTags(iso14443bPref.isChecked());
            config.setLfTags(felicaPref.isChecked());
            config.setIso14443aTags(iClass14443bPref.isChecked());
            config.setIso15693Tags(iClass15693Pref.isChecked());
            config.setFelicaTags(this.iso15693Pref.isChecked());
            config.setMifareTags(proxPref.isChecked());
            config.setLegicTags(this.blePref.isChecked());
            config.setTopazTags(configCardsPref.isChecked());
            this.bluetoothService.startRs4ContactlessConfig(deviceAddress, config);
            ToastUtil.show(this.getActivity(), "Writing RS4 Credential Types ...", 0);
        } else {
            ToastUtil.show(this.getActivity(), "No device connected", 0);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was not made through newInstance, so creating it
        // that way is required.
        deviceAddress = getArguments().getString("deviceAddress");
        device = DeviceRegistry.getInstance().getDeviceByAddress(deviceAddress);
        bluetoothService = InstanceHolder.getInstance().getBluetoothSppHandler();

		addPreferencesFromResource(DimenIds.rs4ContactlessSettings);
        iso14443aPref = (CheckBoxPreference) findPreference("pref_sdm_rs4_iso14443a");
        iso14443bPref = (CheckBoxPreference) findPreference("pref_sdm_rs4_iso14443b");
        felicaPref = (CheckBoxPreference) findPreference("pref_sdm_rs4_felica");
        iClass14443bPref = (CheckBoxPreference) findPreference("pref_sdm_rs4_iclass14443b");
        iClass15693Pref = (CheckBoxPreference) findPreference("pref_sdm_rs4_iclass15693");
        iso15693Pref = (CheckBoxPreference) findPreference("pref_sdm_rs4_iso15693");
        proxPref = (CheckBoxPreference) findPreference("pref_sdm_rs4_prox");
        blePref = (CheckBoxPreference) findPreference("pref_sdm_rs4_ble");
        configCardsPref = (CheckBoxPreference) findPreference("pref_sdm_rs4_config_cards");

        // The receiver is registered before the read request so that a fast reply is not missed.
        LocalBroadcastManager.getInstance(this.getActivity())
                .registerReceiver(this.configReceiver, new IntentFilter("rs4_configuration"));
        readCredentialTypes();
	}

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, so no broadcast reaches a destroyed
        // fragment.
        LocalBroadcastManager.getInstance(this.getActivity())
                .unregisterReceiver(this.configReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be RS4ContactlessConfigSettingsActivitySDM, or this cast throws; the
        // fragment then registers itself as that activity's back listener.
        RS4ContactlessConfigSettingsActivitySDM a = (RS4ContactlessConfigSettingsActivitySDM)this.getActivity();
        a.setBackListener(this);
    }
}
