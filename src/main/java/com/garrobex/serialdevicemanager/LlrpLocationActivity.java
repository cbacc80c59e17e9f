/*
 * Shows tag locations for one reader, whose address arrives in the launching intent, on an
 * LlrpLocationSurfaceView. Two seek bars set that view's zoom and rotation. Both values are stored
 * per address in the default shared preferences: they are loaded in initViews and saved on leaving
 * by the up button, back or destroy. A local broadcast receiver updates the tag count as location
 * events arrive. onResume and onPause broadcast whether this screen is open for the address.
 */
package com.garrobex.serialdevicemanager;

import app.LlrpManager;
import app.MainBroadcastActivity;
import app.MenuIds;
import app.SettingsMarker;
import app.ViewIds;

import app.device.config.AppLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class LlrpLocationActivity extends MainBroadcastActivity implements SettingsMarker {

    LlrpLocationSurfaceView surfaceView;
    TextView radiusLabel;
    SeekBar radiusSeekBar;
    TextView rotationLabel, tagCountView;
    SeekBar rotationSeekBar;
    boolean keepScreenOn = true;
    /**
     * Upper bound of the radius seek bar. Progress is in centimetres, since the label shows
     * progress / 100 as metres.
     */
    int maxScale = 700;
    String address;
    /**
     * Progress at which scale is 1. It equals the surface view's baseRadius of 300, so the
     * circle's edge always stands for the current progress in cm.
     */
    int referenceRadius = 300;
    float scale = 3.0f;
    double rotationAngle = 0.0;
    int radiusProgress = referenceRadius;
    int rotationProgress = 0;
    private BroadcastReceiver tagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("llrp_location_data_event".equals(intent.getAction())) {
                String address = intent.getStringExtra("epc");
                int x = intent.getIntExtra("x",0);
                int y = intent.getIntExtra("y",0);
                int z = intent.getIntExtra("count", 0);
                String time = intent.getStringExtra("time");
                // The count shown is the size of LlrpManager's tag list, not a value taken from
                // the intent.
                tagCountView.setText(String.format("Tags: %d", LlrpManager.peekInstance().getTagList().size()));
            }
        }
    };

    private void initViews() {
        setupToolbar();

        surfaceView = (LlrpLocationSurfaceView) findViewById(ViewIds.locationSurface);
        surfaceView.setInterface(this);

        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setTitle("Location data " + address);

        // Must run before the seek bars are set up, because it fills radiusProgress and
        // rotationProgress. address must already be read, since it prefixes the keys.
        loadPreferences();
        radiusLabel = (TextView) findViewById(ViewIds.radiusText);
        tagCountView = (TextView) findViewById(ViewIds.tagCountText);

        radiusSeekBar = (SeekBar) findViewById(ViewIds.radiusSeekBar);
        radiusSeekBar.setMax(maxScale);
        radiusSeekBar.setProgress(radiusProgress);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 150 gives scale 300 / 150 = 2 and the label "Radius: 1.50 m",
                // and the circle's edge then stands for 150 cm. Progress 0 is treated as 1 so the
                // division never divides by zero, giving scale 300.
                scale = referenceRadius / (float) Math.max(progress, 1);
                surfaceView.setScale(scale);
                radiusLabel.setText(String.format("Radius: %.2f m", progress / 100.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rotationLabel = (TextView) findViewById(ViewIds.rotationText);
        rotationSeekBar = (SeekBar) findViewById(ViewIds.rotationSeekBar);
        // Progress is set before the listener is attached, so the loaded values are applied to the
        // labels and the surface by hand below.
        rotationSeekBar.setProgress(rotationProgress);

        rotationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One seek bar step is one degree of rotation.
                rotationAngle = progress;
                surfaceView.setRotationAngle(rotationAngle);
                rotationLabel.setText(String.format("Rotation angle: %.0f°", rotationAngle));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Does the same work as the listeners, which are needed here because they were attached
        // after the starting progress was set.
        radiusLabel.setText(String.format("Radius: %.2f m", radiusProgress / 100.0f));
        rotationLabel.setText(String.format("Rotation angle: %.0f°", (float) rotationProgress));
        scale = referenceRadius / (float) Math.max(radiusProgress, 1);
        surfaceView.setScale(scale);
        rotationAngle = rotationProgress;
        surfaceView.setRotationAngle(rotationAngle);

    }

    void setupToolbar() {
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MenuIds.llrpLocationLayout);
      
        // Read before initViews, because the title and the preference keys include it. A missing
        // extra gives null, and the keys then start with "null".
        address = getIntent().getStringExtra("address");
        IntentFilter tagFilter = new IntentFilter("llrp_location_data_event");
        // Unregistered in whichever of the up, back or destroy handlers runs first. Each handler
        // nulls the field, so the later null checks skip a second unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(tagReceiver, tagFilter);
        initViews();
    }

    public void loadPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Keys are prefixed with the reader address, so each reader keeps its own zoom and
        // rotation. The defaults are 300 and 0.
        radiusProgress = sharedPrefs.getInt(address + "_octane_location_scale", referenceRadius);
        rotationProgress = sharedPrefs.getInt(address + "_octane_rotation", 0);

    }

    public void savePreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Stores the seek bars' current progress, so initViews must have run before this is
        // called.
        editor.putInt(address + "_octane_location_scale", radiusSeekBar.getProgress());
        editor.putInt(address + "_octane_rotation", rotationSeekBar.getProgress());
        editor.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            savePreferences();
            if(tagReceiver !=null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(tagReceiver);
                tagReceiver = null;
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppLog.LOG.write("LlrpLocationActivity.onBackPressed\n");
        savePreferences();
        if(tagReceiver !=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tagReceiver);
            tagReceiver = null;
        }
        finish();
    }

    @Override
    public void onDestroy() {
        AppLog.LOG.write("LlrpLocationActivity.onDestroy\n");
        savePreferences();
        if(tagReceiver !=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tagReceiver);
            tagReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppLog.LOG.write("LlrpLocationActivity.onResume\n");
        super.onResume();
        // Tells local broadcast listeners that this screen is visible for this address. onPause
        // sends the same action with is_opened false.
        Intent intent = new Intent("ability_to_receive_llrp_location");
        intent.putExtra("is_opened", true);
        intent.putExtra("address", address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        AppLog.LOG.write("LlrpLocationActivity.onPause\n");
        super.onPause();
        Intent intent = new Intent("ability_to_receive_llrp_location");
        intent.putExtra("is_opened",false);
        intent.putExtra("address", address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
