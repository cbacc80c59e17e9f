/*
 * Builds the PAC settings screen from the nf4PacSettings resource and adds one bit-range
 * preference under the nf4_pac_profile category for each format ProfileManager loads. The host
 * sets the connected device's address, and it is passed to the wizard activity. When that activity
 * returns, the category is cleared and refilled from reloaded formats.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import app.device.config.AppLog;

import profile.ProfileFormat;
import profile.ProfileManager;

import logging.Logger2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.util.Xml;

import com.garrobex.serialdevicemanager.PacsBitStartAndCountBarPreference;

import java.util.ArrayList;

public class PacSettingsFragment extends PreferenceFragment implements
        NF4PAcSettingsActivitySDM.BackHandler {
    public static String wizardKey = "pref_nf4_pac_wizard";

    private Preference wizardPref;
    PreferenceCategory pacCategory;

    /**
     * Unlike the FAC loader, no delimiter is applied: the start bit and bit count are the only
     * values copied from each format. Nothing is added when the list is null or empty.
     */
    private void loadPacProfiles() {
        ProfileManager profileManager = ProfileManager.getInstance(getActivity());
        profileManager.loadProfile();
        ArrayList<ProfileFormat> lst = profileManager.profile.getFormats();
        if (lst != null && lst.size() > 0) {
            for (ProfileFormat profile : lst) {

                Logger2 log;
                // A new parser for each format keeps each attribute set separate. The finally
                // block closes it even if the constructor fails.
                XmlResourceParser parser = this.getResources().getXml(DimenIds.pacsBitBarAttrs);
                PacsBitStartAndCountBarPreference p;
                try {
                    AttributeSet attrs = Xml.asAttributeSet(parser);
                    p = new PacsBitStartAndCountBarPreference(this.getActivity(), attrs, profile.getFormatId());
                } finally {
                    parser.close();
                }
                log = AppLog.LOG;
                Object[] args = new Object[]{profile.getFormatId()};
                log.logFormat("SettingsFragment.initNF4PacsPref %d\n", args);
                p.setStartBit(profile.getStartBit());
                p.setBitCount(profile.getBitCount());

                log = AppLog.LOG;
                args = new Object[]{profile.getStartBit()};
                log.logFormat("SettingsFragment.Start_bit %d\n", args);
                log = AppLog.LOG;
                args = new Object[]{profile.getBitCount()};
                log.logFormat("SettingsFragment.BitCount %d\n", args);

                p.setTitle("PAC " + profile.getFormatId() + "-bit");
                this.pacCategory.addPreference(p);
            }
        } else {
            Logger2 log = AppLog.LOG;
            log.log("SettingsFragment.initNF4PacsPref no profiles!!!\n");
        }
    }

    @Override
    public void handleBack() {
        this.getActivity().finish();
    }

    /**
     * Stays null until setConnectedAddress is called; if that never happens, the wizard receives a
     * null extra.
     */
    String connectedAddress;
    public void setConnectedAddress(String address) {
        connectedAddress = address;
    }

    public void startWizard() {
        Intent i = new Intent("android.intent.action.VIEW");
        i.putExtra("connected_device_address", this.connectedAddress);
        i.setComponent(new ComponentName(this.getActivity().getPackageName(), NF4PacWizardActivity.class.getName()));
        // Request code 55 is the value onActivityResult checks before reloading.
        this.startActivityForResult(i, 55);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 55) {
            // Clearing first keeps the reload from adding each format a second time. The result
            // code is ignored.
            if (pacCategory != null) {
                pacCategory.removeAll();
            }
            loadPacProfiles();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(DimenIds.nf4PacSettings);
        // The lookups follow the inflate call, because before it both keys resolve to null.
        pacCategory = (PreferenceCategory) findPreference("nf4_pac_profile");
        this.wizardPref = findPreference(wizardKey);
        this.loadPacProfiles();
    }
}
