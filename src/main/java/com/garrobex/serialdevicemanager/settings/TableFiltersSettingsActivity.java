/*
 * Edits one named filter table: its tag rows are listed through TagFilterAdapter, its filter mode
 * is picked from a spinner, and tags can be added as they are scanned. The 'edit_table' extra
 * loads an existing table and its tags, 'create_table' asks for a new name, and with neither the
 * screen closes. Row changes come back through the FilterEditListener callbacks and are stored one
 * by one through the FilterManager singleton. The table itself is saved on mode change, back and
 * home. Scan collection is switched by a local broadcast, and its checkbox state is kept in
 * default shared preferences.
 */
package com.garrobex.serialdevicemanager.settings;

import app.MainBroadcastActivity;
import app.LayoutIds;
import app.DrawableIds;
import app.ViewIds;
import app.MenuIds;
import app.StringIds;

import app.device.config.AppLog;

import app.filter.FilterTagRow;

import app.bluetooth.ToastUtil;

import app.database.FilterManager;
import app.database.FilterMode;
import app.database.FilterTable;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class TableFiltersSettingsActivity
        extends MainBroadcastActivity
        implements TagFilterAdapter.FilterEditListener {
    /**
     * Spinner positions double as FilterMode codes: setSelection uses getMode().code and the
     * listener maps the position back with fromCode, so this order has to match the codes.
     */
    public static final String[] FILTER_MODE_LABELS = {"BLOCK", "ALLOW", "BLOCK start with", "ALLOW start with", "ALLOW length == N"};

    Toolbar toolbar;
    CheckBox collectCheckBox;
    ListView filterListView;
    Spinner modeSpinner;
    List filterModeLabels;

    /**
     * Holds the spinner position last chosen; it is also the selection used when no table is
     * loaded.
     */
    int filterMode = FilterMode.IGNORE.getCode();
    boolean collectEnabled;

    /**
     * Replaced by the stored rows when an existing table is opened, and passed to the
     * TagFilterAdapter in setupFilterAdapter.
     */
    public List filterEntries = new ArrayList<>();
    private TagFilterAdapter tagFilterAdapter;
    FilterTable currentTable;

    FilterManager filterTableManager;
    boolean destroyed = false;

    /**
     * Receives 'scan_data_event' broadcasts while the screen is resumed. A scan not yet stored
     * opens the adapter's edit dialog with index -1 and the scan data filled in, as the add button
     * does; a known scan only shows a toast.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scanData = intent.getStringExtra("scan_data");
            String scannerAddress = intent.getStringExtra("device_address");
            String scannerName = intent.getStringExtra("device_name");
            if (!FilterManager.getInstance(TableFiltersSettingsActivity.this).isScanExist(scanData)){
                getFilterAdapter(TableFiltersSettingsActivity.this).showEditDialog(-1, scanData,"",true);
            } else {

                new Handler(Looper.getMainLooper()).post(() -> showDuplicateToast(scanData));

            }

        }

        private void showDuplicateToast(String scanData){
            String message = String.format("'%s' is already in list", scanData);
            ToastUtil.show(TableFiltersSettingsActivity.this, message, Toast.LENGTH_SHORT);
        }

    };

    static TagFilterAdapter getFilterAdapter(TableFiltersSettingsActivity activity) {
        return activity.tagFilterAdapter;
    }


    private void closeDialogAndFinish(AlertDialog dialog, View view){
        dialog.dismiss();
        finish();
    }

    private static void ignoreDialogOk(DialogInterface dialog, int which){

    }

    private static void ignoreDialogCancel(DialogInterface dialog, int which){

    }
    /**
     * The checkbox state sets collectEnabled, which onPause saves and onResume reads, and the
     * change is broadcast at once.
     */
    private void onCollectCheckClicked(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();
        collectEnabled = isChecked;
        setScanReceiving(isChecked);
        ToastUtil.show(this, "Scan a tag to add to this list." +
                "\nWhen dialog appears accept it.", Toast.LENGTH_LONG);
    }
    /**
     * Ok handler for the new-table dialog. An empty name, or one that getFilterTable already
     * returns, shows a toast and leaves the dialog open. Otherwise the table is created in IGNORE
     * mode and saved, then the adapter and title are set up, which onCreate could not do while
     * currentTable was null.
     */
    private void onCreateTableConfirmed(EditText text_edit, AlertDialog dialog, View view){
        if (!TextUtils.isEmpty(text_edit.getText().toString())) {
            FilterTable chk_current_table = FilterManager.getInstance(TableFiltersSettingsActivity.this).getFilterTable(text_edit.getText().toString());
            if (chk_current_table == null) {
                currentTable = new FilterTable(text_edit.getText().toString(), FilterMode.IGNORE, true);
                FilterManager.getInstance(TableFiltersSettingsActivity.this).saveOrUpdateFilterTable(currentTable);
                setupFilterAdapter();
                updateTitle();
                dialog.dismiss();
            } else {
                ToastUtil.show(this, "Error.\nTable with name " + text_edit.getText().toString() + " already exist!", Toast.LENGTH_LONG);
            }
        } else {
            ToastUtil.show(this, "Please enter a name of table", Toast.LENGTH_LONG);
        }
    }
    private void refreshFilterList() {
        tagFilterAdapter.notifyDataSetChanged();
    }

    private void showCreateTableDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Create new filter table");
        alert.setCancelable(false);
        EditText text_edit = new EditText(this);
        alert.setView(text_edit);
        alert.setMessage("Please enter a name of table");
        // These default handlers do nothing because the button listeners set below, after show(),
        // replace them; that keeps the dialog from closing on its own when Ok is pressed with a
        // bad name.
        alert.setPositiveButton("Ok", (dialog, which) -> ignoreDialogOk(dialog, which));
        alert.setNegativeButton("Cancel", (dialog, which) -> ignoreDialogCancel(dialog, which));
        // getButton returns the buttons only after the dialog has been shown, so the listeners are
        // attached after show().
        AlertDialog dialog = alert.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->onCreateTableConfirmed(text_edit, dialog, view));
        // Cancel closes the whole screen, since there is no table to edit without a name.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view->closeDialogAndFinish(dialog, view));


    }

    private void updateTitle() {
        if (currentTable != null) {
            toolbar.setTitle(currentTable.getName());
        }
    }

    /**
     * Does nothing until currentTable exists. The adapter gets the shared filterEntries list, the
     * manager and the table, and reports row edits back to this activity.
     */
    private void setupFilterAdapter() {
        if (currentTable != null) {
            tagFilterAdapter = new TagFilterAdapter(this, filterEntries, filterTableManager,currentTable);
            tagFilterAdapter.setListener(this);
            filterListView.setAdapter(tagFilterAdapter);
        }
    }

    private void onAddEntryClicked(View view) {
        tagFilterAdapter.showEditDialog(-1, "", "", true);
    }

    /**
     * The size is only logged. A null table, as while the create dialog is still open, is not
     * saved.
     */
    void saveFilterTable(FilterTable updated_Table) {
        int size = 0;
        if (tagFilterAdapter != null) {
            size = tagFilterAdapter.getFilters().size();
        }
        AppLog.LOG.logFormat("TableFiltersSettingsActivity.UpdateDataFilters. size=%d\n", size);

    if (updated_Table==null){
        return;
    }
        FilterManager.getInstance(TableFiltersSettingsActivity.this).saveOrUpdateFilterTable(updated_Table);
    }
    /**
     * Announces over a local broadcast whether this screen can receive scans, with mode 2 in the
     * extras; onPause always sends false.
     */
    void setScanReceiving(boolean canReceive) {
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", canReceive);
        intent.putExtra("mode", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Request code 1 is matched in onActivityResult, which hands the chosen sound to the adapter.
     */
    public void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, 1);
    }

    public void loadCollectSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Must run before collectCheckBox is set in onCreate, which copies this value into the
        // box.
        collectEnabled = prefs.getBoolean("tag_filter_collect_sdm", false);
    }

    public void saveCollectSetting() {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        e.putBoolean("tag_filter_collect_sdm", collectEnabled);
        // commit writes synchronously, so the setting is stored before onPause goes on.
        e.commit();
    }



    /**
     * Adapter callback that switches collection off in the field, the checkbox and the broadcast
     * together.
     */
    @Override
    public void onReset(){
        collectEnabled = false;
        collectCheckBox.setChecked(false);
        setScanReceiving(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        switch (requestCode) {
            case 1: {

                TextView sound_view = tagFilterAdapter.soundView;
                switch (resultCode) {
                    case RESULT_OK: {

                        // With RESULT_OK the picked Uri can still be null, and setSound is called
                        // with it either way; other result codes change nothing.
                        Uri sound_file_Iri = (Uri) result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (sound_file_Iri != null) {
                            AppLog.LOG.logFormat("ACTIVITY_SET_RINGTONE.sound_file_Iri=%s\n", sound_file_Iri.toString());
                            String uri_str = sound_file_Iri.toString();
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), sound_file_Iri);
                            String title = r.getTitle(getApplicationContext());

                        }
                        tagFilterAdapter.setSound(sound_file_Iri);
                    }
                    break;
                }

            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Saves the table before the default back handling closes the screen.
        saveFilterTable(currentTable);

        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(MenuIds.menud);
        filterModeLabels = Arrays.asList(getResources().getStringArray(LayoutIds.layoutK));

        Intent intent = getIntent();
        // 'edit_table' takes precedence over 'create_table' when both are present.
        boolean create_table =  intent.getBooleanExtra("create_table", false);

        filterTableManager = FilterManager.getInstance(TableFiltersSettingsActivity.this);
        String table_name = getIntent().getStringExtra("edit_table");
        if (table_name != null){
            currentTable = FilterManager.getInstance(TableFiltersSettingsActivity.this).getFilterTable(table_name);
            ArrayList tagRowArrayList = FilterManager.getInstance(TableFiltersSettingsActivity.this).getTagsForTable(table_name);
            if (tagRowArrayList!=null){
                filterEntries = tagRowArrayList;
            }

        }else{
            if(create_table) {
                showCreateTableDialog();
            }else{
                // finish() does not end onCreate, so the view setup below still runs before the
                // screen closes.
                finish();
            }
        }

        toolbar = (Toolbar) findViewById(ViewIds.viewa2);
        setSupportActionBar(toolbar);


        // Get a support ActionBar corresponding to this toolbar
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
// Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(DrawableIds.drawableA);

        filterListView = (ListView) findViewById(ViewIds.viewo1);

        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(StringIds.stringr1);
        filterListView.setEmptyView(emptyView);

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, FILTER_MODE_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        modeSpinner = (Spinner) findViewById(ViewIds.viewK1);
        modeSpinner.setAdapter(adapter);

        modeSpinner.setSelection((currentTable!=null)?currentTable.getMode().code:filterMode);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView view, View row_view, int position, long row_id) {

                    AppLog.LOG.logFormat("TableFiltersSettingsActivity.filter_spinner. old position=%d new position=%d\n", filterMode, position);
                    // The new position is saved as the table's mode right away, so a change
                    // survives even without back or home.
                    filterMode = position;
                    if(currentTable!=null){
                        currentTable.setMode(FilterMode.fromCode(position));
                        saveFilterTable(currentTable);
                    }
                    // modes 0 and 2 are the BLOCK lists
                    if (filterMode == 0 || filterMode == 2) {
                        collectCheckBox.setText("Add tags read to this IGNORE list");
                    } else {
                        collectCheckBox.setText("Add tags read to this ALLOW list");
                    }

            }

            @Override
            public void onNothingSelected(AdapterView view) {

            }

        });

        // The add button opens the adapter's edit dialog with index -1 and empty fields.
        FloatingActionButton fab = (FloatingActionButton) findViewById(ViewIds.viewT0);
        fab.setOnClickListener(view -> onAddEntryClicked(view));


        loadCollectSetting();
        collectCheckBox = (CheckBox) findViewById(ViewIds.viewa0);
        collectCheckBox.setChecked(collectEnabled);
        collectCheckBox.setOnClickListener(view -> onCollectCheckClicked(view));

        // In the create flow currentTable is still null here, so this call and updateTitle do
        // nothing until the dialog's Ok succeeds.
        setupFilterAdapter();

        updateTitle();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!destroyed) {
            destroyed = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Saves before finishing, the same as onBackPressed.
            saveFilterTable(currentTable); // Сохранение данных
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // Unregistering and broadcasting false stop scan collection while paused; onResume
        // restores it if collectEnabled is still set.
        saveCollectSetting();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TableFiltersSettingsActivity.this.scanReceiver);
        setScanReceiving(false);
        super.onPause();
    }


    @Override
    protected void onResume() {

        LocalBroadcastManager.getInstance(this).registerReceiver(TableFiltersSettingsActivity.this.scanReceiver, new IntentFilter("scan_data_event"));
        if (collectEnabled) {
            setScanReceiving(true);

        }
        super.onResume();
    }

    @Override
    public void onFilterAdded(FilterTagRow row) {
        // Each callback writes the single row through FilterManager, then notifies the adapter so
        // the list redraws; additions are tied to currentTable.
        FilterManager.getInstance(TableFiltersSettingsActivity.this).saveScan(row, currentTable);
        refreshFilterList();

    }

    @Override
    public void onFilterUpdated(FilterTagRow row) {

        FilterManager.getInstance(TableFiltersSettingsActivity.this).updateScan(row);
        refreshFilterList();

    }

    @Override
    public void onFilterRemoved(FilterTagRow row) {

        FilterManager.getInstance(TableFiltersSettingsActivity.this).removeScan(row);
        refreshFilterList();
    }
    }
