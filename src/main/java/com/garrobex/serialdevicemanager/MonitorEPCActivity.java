/*
 * Shows the latest scan delivered by local broadcast and lets the user keep one scanned value as a
 * heartbeat tag stored in the default SharedPreferences. onResume registers scanReceiver for
 * "scan_data_event" and broadcasts "ability_to_receive_scan_event" with is_can_receive true.
 * onPause saves the tag, unregisters and sends the same action with false. Each received scan
 * refreshes the info text and lastScanData, which the set button copies into heartbeatTag. The tag
 * is loaded at creation and written on every button press and on pause.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MonitorEPCActivity extends MainBroadcastActivity {

    String address = "";
    TextView scanInfoView;
    TextView heartbeatView;
    String lastScanData = "";
    String heartbeatTag = "";
    Button heartbeatButton;
    Button clearHeartbeatButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MenuIds.activity_monitor_epc);
        Intent i = getIntent();
        // May be null when the extra is missing; it is only sent in the pause broadcast.
        address = i.getStringExtra("address");

        TextView disclaimerView = findViewById(ViewIds.monitor_info_text);
        final String disclaimer = getString(StringIds.monitor_epc_info) + getString(StringIds.monitor_epc_info_more);
        disclaimerView.setText(disclaimer);

        scanInfoView = findViewById(ViewIds.scan_info_text);
        heartbeatView = findViewById(ViewIds.heartbeat_text);
        heartbeatButton = findViewById(ViewIds.set_heartbeat_button);
        heartbeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whichever scan arrived last; before any scan in this instance
                // lastScanData is "", so pressing set then stores an empty tag, the same as
                // clearing.
                heartbeatTag = lastScanData;
                heartbeatView.setText(String.format("Heartbeat tag:\n%s", heartbeatTag));
                persistHeartbeat(MonitorEPCActivity.this);
            }
        });

        clearHeartbeatButton = findViewById(ViewIds.clear_heartbeat_button);
        clearHeartbeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heartbeatTag = "";
                heartbeatView.setText(String.format("Heartbeat tag:\n%s", heartbeatTag));
                persistHeartbeat(MonitorEPCActivity.this);
            }
        });

        // Reads the stored tag before the first display, so a tag saved in an earlier session
        // appears immediately.
        loadHeartbeatTag();
        heartbeatView.setText(String.format("Heartbeat tag:\n%s", heartbeatTag));
    }

    static void updateScanInfo(MonitorEPCActivity c, String address, String name, String scanData) {
        c.showScanInfo(address, name, scanData);
    }

    static void persistHeartbeat(MonitorEPCActivity c) {
        c.saveHeartbeatTag();
    }

    private void showScanInfo(String address, String name, String scanData) {
        // Uses the receive-time device clock with dashes between all fields, day first, not a time
        // carried by the broadcast.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
        String stringDate = simpleDateFormat.format(new Date());
        scanInfoView.setText("Address: " + address + "\nName: " + name + "\n\nTimestamp: " + stringDate + "\nScan data: " + scanData);
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras arrive as null and are shown as "null" by the string concatenation in
            // showScanInfo.
            String scanData = intent.getStringExtra("scan_data");
            String deviceAddress = intent.getStringExtra("device_address");
            String name = intent.getStringExtra("device_name");
            updateScanInfo(MonitorEPCActivity.this, deviceAddress, name, scanData);
            // Updated after display, so the next press of the set button captures this scan.
            lastScanData = scanData;
        }
    };

    @Override
    protected void onPause() {
        // Saving here keeps the tag even if the activity is later destroyed without another button
        // press.
        saveHeartbeatTag();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);

        // Tells the scan source to stop delivering; this one carries the address and mode 1, while
        // the resume broadcast sends only the flag and mode.
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", false);
        intent.putExtra("address", address);
        intent.putExtra("mode", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Subscribe for scan events while the activity is in the foreground
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_data_event"));

        // Announces readiness only after the receiver is registered, so the first scan event sent
        // back can be caught.
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", true);
        intent.putExtra("mode", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.onResume();
    }

    private void loadHeartbeatTag() {
        Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no tag has been saved yet.
        heartbeatTag = pref.getString("heartbeat_tag", "");
    }

    private void saveHeartbeatTag() {
        Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("heartbeat_tag", heartbeatTag);
        // commit writes synchronously before returning, so the value is stored by the time onPause
        // continues.
        editor.commit();
    }

}
