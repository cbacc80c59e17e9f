/*
 * Builds the FAC settings screen from the nf4FacSettings resource and adds one bit-range
 * preference under the nf4_fac_profile category for each format ProfileEngine loads. A wizard
 * activity is started for a result. When it returns, the category is emptied and refilled from
 * freshly loaded formats, so the list is rebuilt from the engine's current data.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import app.device.config.AppLog;

import app.bluetooth.ToastUtil;

import app.profile.BitFormat;
import app.profile.ProfileEngine;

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

import com.garrobex.serialdevicemanager.FacBitStartAndCountBarPreference;

import java.util.ArrayList;

public class FacSettingsFragment extends PreferenceFragment implements
        NF4PAcSettingsActivitySDM.BackHandler {
    private Preference wizardPref;


    private PreferenceCategory facCategory;

    /**
     * The engine is reloaded before its formats are read, so each call uses the latest stored
     * profile. A null or empty list only logs a message and adds nothing.
     */
    private void loadFacProfiles() {
        ProfileEngine profileManager = ProfileEngine.getInstance(getActivity());
        profileManager.load();
        ArrayList<BitFormat> lst = profileManager.profile.getFormats();
        if (lst != null && lst.size() > 0) {
            for (BitFormat profile : lst) {
                Logger2 log;
                // Each preference gets a fresh parser over the facBitBarAttrs XML, so its
                // attribute set is its own. The finally block closes the parser even if the
                // constructor throws.
                XmlResourceParser parser = this.getResources().getXml(DimenIds.facBitBarAttrs);
                FacBitStartAndCountBarPreference p;
                try {
                    AttributeSet attrs = Xml.asAttributeSet(parser);
                    p = new FacBitStartAndCountBarPreference(this.getActivity(), attrs, profile.getFormatId());
                } finally {
                    parser.close();
                }
                log = AppLog.LOG;
                Object[] args = new Object[]{profile.getFormatId()};
                log.logFormat("SettingsFragment.initNF4FacPref %d\n", args);
                p.setStartBit(profile.getStartBit());
                p.setBitCount(profile.getBitCount());
                p.setDelimiter(profile.getDelimiter());
                log = AppLog.LOG;
                args = new Object[]{profile.getStartBit()};
                log.logFormat("SettingsFragment.Start_bit %d\n", args);
                log = AppLog.LOG;
                args = new Object[]{profile.getBitCount()};
                log.logFormat("SettingsFragment.BitCount %d\n", args);
                log = AppLog.LOG;
                args = new Object[]{profile.getDelimiter()};
                log.logFormat("SettingsFragment.Delimiter %s\n", args);
                // A format id of 26, for example, gives the title "FAC 26-bit".
                p.setTitle("FAC " + profile.getFormatId() + "-bit");
                this.facCategory.addPreference(p);
            }
        } else {
            Logger2 log = AppLog.LOG;
            log.log("SettingsFragment.initNF4FacPref no profiles!!!\n");
        }
    }

    @Override
    public void handleBack() {
        this.getActivity().finish();
    }

    public void startWizard() {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setComponent(new ComponentName(this.getActivity().getPackageName(), NF4FACWizardActivity.class.getName()));
        // Request code 57 must match the check in onActivityResult, or the list is never reloaded.
        this.startActivityForResult(i, 57);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the list is rebuilt even when the wizard was
        // cancelled.
        if (requestCode == 57) {
            ToastUtil.show(this.getActivity(), "12", 1);
            // clear the old entries so the reload does not add them twice
            if (this.facCategory != null) {
                this.facCategory.removeAll();
            }
            this.loadFacProfiles();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource must be inflated before the findPreference lookups, which return null
        // otherwise.
        this.addPreferencesFromResource(DimenIds.nf4FacSettings);
        this.wizardPref = this.findPreference("pref_nf4_fac_wizard");
        this.facCategory = (PreferenceCategory)this.findPreference("nf4_fac_profile");
        this.loadFacProfiles();
    }
}
