/*
 * Hosts the LLRP reader settings screen. onCreate reads the reader address, reader type and
 * location kind from the launching intent, then places an LlrpOctaneSettingsFragment in the main
 * content view. The fragment's preferences are saved when the user leaves by the back key or by
 * the toolbar item handled in onOptionsItemSelected. llrpLocationClick asks the same fragment to
 * open its view for the current location kind.
 */
package com.garrobex.serialdevicemanager;

import app.DrawableIds;
import app.LayoutIds;
import app.LlrpOctaneSettingsFragment;
import app.MainBroadcastActivity;
import app.ViewIds;

import app.device.config.AppLog;

import app.weldalia.LocationKind;
import app.weldalia.ReaderType;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class OctaneLlrpSettingsActivity extends MainBroadcastActivity {
    /**
     * These constructor values are only defaults until onCreate replaces them from the intent.
     * address becomes null when the intent carries no address extra.
     */
    public String address;
    public ReaderType llrpType;
    public LocationKind locationKind;
    Intent resultIntent;

    public OctaneLlrpSettingsActivity() {
        this.address = "";
        this.llrpType = ReaderType.LLRP;
        this.locationKind = LocationKind.Direction;
    }

    /**
     * Finds the fragment by its container id, so it must run while the fragment added in onCreate
     * is still attached. The cast fails if another fragment type occupies the container.
     */
    private void saveFragmentSettings() {
        final LlrpOctaneSettingsFragment settingsFragment = (LlrpOctaneSettingsFragment) this.getFragmentManager()
                .findFragmentById(ViewIds.main_content_view);
        settingsFragment.savePreferences();
    }

    void setupToolbar() {
        final Toolbar toolbar = (Toolbar) this.findViewById(ViewIds.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(DrawableIds.ic_action_back);
    }

    public void llrpLocationClick(View v) {
        final LlrpOctaneSettingsFragment settingsFragment = (LlrpOctaneSettingsFragment) this.getFragmentManager()
                .findFragmentById(ViewIds.main_content_view);
        settingsFragment.openViewFor(this.locationKind);
    }

    @Override //android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // Settings are saved before super.onBackPressed, while the fragment is still attached.
        this.saveFragmentSettings();
        super.onBackPressed();
    }

    @Override //android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.LOG.log("OctaneLlrpSettingsActivity.onCreate\n");
        this.setContentView(LayoutIds.octanellrpsettings);
        this.setupToolbar();
        this.getIntent();
        this.address = this.getIntent().getStringExtra("address");
        // The int extras are enum ordinals: llrptype defaults to 0 and octanetype to 2. An ordinal
        // outside the enum's range throws when it is used as an index below.
        final int llrpTypeId = this.getIntent().getIntExtra("llrptype", 0);
        final int octaneTypeId = this.getIntent().getIntExtra("octanetype", 2);
        this.llrpType = ReaderType.values()[llrpTypeId];
        this.locationKind = LocationKind.values()[octaneTypeId];
        // The result is set before any user action, so the caller receives the same result code
        // however the screen is left.
        this.setResult(-1, this.resultIntent);
        // replace removes any fragment already in the container, so a recreated activity still
        // ends up with a single settings fragment.
        this.getFragmentManager().beginTransaction()
                .replace(ViewIds.main_content_view, new LlrpOctaneSettingsFragment()).commit();
        AppLog.LOG.log("OctaneLlrpSettingsActivity.onCreate [end]\n");
    }

    @Override //android.app.Activity
    public void onDestroy() {
        super.onDestroy();
    }

    @Override //android.app.Activity
    public boolean onOptionsItemSelected(MenuItem mi) {
        if(mi.getItemId() == 16908332) {
            this.saveFragmentSettings();
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }
}
