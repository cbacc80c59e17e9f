/*
 * Lists the stored filter tables and lets the user open, add, activate or delete them. Rows come
 * from the FilterManager singleton, and each row re-reads its table by name so the checkbox, mode
 * and tag count show stored values. Opening a table or pressing add starts
 * TableFiltersSettingsActivity with request code 1 or 2. When either returns, the adapter is
 * rebuilt from the database so edits and new tables appear. Toggles and deletions are written to
 * storage at once.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import app.DrawableIds;
import app.LayoutIds;
import app.MainBroadcastActivity;
import app.ViewIds;

import app.database.FilterManager;
import app.database.FilterMode;
import app.database.FilterTable;
import app.device.config.AppLog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.settings.TableFiltersSettingsActivity;

import java.util.ArrayList;

public class FilterTableManagerActivity extends MainBroadcastActivity implements View.OnLongClickListener, AdapterView.OnItemSelectedListener {
    private ExpandedListView tableList;
    /**
     * Replaced with a fresh adapter after each editor returns; deleteTable refreshes the list
     * through this field.
     */
    private TableListAdapter adapter = null;

    /**
     * Binds one FilterTable per row from the list passed in, and removes entries from that same
     * list on delete.
     */
    public class TableListAdapter extends ArrayAdapter {
        Activity activity;
        ArrayList tables;

        TableListAdapter(Activity activity2, ArrayList arrayList) {
            super(activity2, LayoutIds.filterTableItem, arrayList);
            this.activity = activity2;
            this.tables = arrayList;
        }

        /**
         * Deletion waits for the user to confirm; Cancel closes the dialog without changes.
         */
        private void showDeleteConfirm(final int i, final FilterTable wfr) {
            new AlertDialog.Builder(this.activity).setTitle("Note").setMessage("Do you want to delete table?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int which) {
                    deleteTable(i, wfr, dialogInterface, which);
                }
            }).setNegativeButton("Cancel", null).create().show();
        }

        /**
         * Removes the table from the list by its captured index and from storage by name, then
         * refreshes the list.
         */
        private void deleteTable(int i, FilterTable wfr, DialogInterface dialogInterface, int i2) {
            this.tables.remove(i);
            FilterManager.getInstance(this.activity).removeFilterTable(wfr.getName());
            FilterTableManagerActivity.this.adapter.notifyDataSetChanged();
        }

        private void onDeleteClick(int i, FilterTable wfr, View view) {
            showDeleteConfirm(i, wfr);
        }

        private void onTableClick(int i, View view) {
            FilterTableManagerActivity.this.openEditor(((FilterTable) this.tables.get(i)).getName());
        }

        /**
         * The active flag is saved straight away, not when the screen closes.
         */
        private void onEnabledToggled(FilterTable wfr, CheckBox checkBox, View view) {
            wfr.setActive(checkBox.isChecked());
            FilterManager.getInstance(this.activity).saveOrUpdateFilterTable(wfr);
        }

        /**
         * Inflates a new row on every call rather than reusing the view passed in.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FilterTable wfr = (FilterTable) this.tables.get(i);
            View inflate = this.activity.getLayoutInflater().inflate(LayoutIds.filterTableItem, null);
            TextView textView = (TextView) inflate.findViewById(ViewIds.tableNameText);
            TextView textView2 = (TextView) inflate.findViewById(ViewIds.tableModeText);
            TextView textView3 = (TextView) inflate.findViewById(ViewIds.tagCountText);
            ImageButton imageButton = (ImageButton) inflate.findViewById(ViewIds.deleteTableButton);
            final CheckBox checkBox = (CheckBox) inflate.findViewById(ViewIds.tableActiveCheckBox);
            // Loaded fresh from storage by name, so the row shows stored state even if the list
            // entry is older.
            final FilterTable filterTable = FilterManager.getInstance(this.activity).getFilterTable(((FilterTable) this.tables.get(i)).getName());
            checkBox.setChecked(filterTable.isActive());
            checkBox.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onEnabledToggled(filterTable, checkBox, view);
                }
            });
            textView2.setText(FilterMode.describe(filterTable.getMode().code));
            // The tag count line is filled only when the layout has that view and the table has a
            // name.
            if (textView3 != null) {
                if (filterTable.getName() != null) {
                    textView3.setText("Count of tag:" + FilterManager.getInstance(this.activity).countTagsInTable(filterTable.getName()));
                }
            }
            textView.setText(filterTable.getName());
            textView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onTableClick(i, view);
                }
            });
            imageButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onDeleteClick(i, filterTable, view);
                }
            });
            return inflate;
        }
    }

    /**
     * Passes the table name under "edit_table"; the editor's result comes back under request code
     * 1.
     */
    private void openEditor(String str) {
        AppLog.LOG.printf("editWfr: %s\n", str);
        Intent intent = new Intent(getApplicationContext(), TableFiltersSettingsActivity.class);
        intent.putExtra("edit_table", str);
        startActivityForResult(intent, 1);
    }

    /**
     * Asks the editor to create a table and uses request code 2 for its result.
     */
    private void onAddClick(View view) {
        Intent intent = new Intent(getApplicationContext(), TableFiltersSettingsActivity.class);
        intent.putExtra("create_table", true);
        startActivityForResult(intent, 2);
    }

    /**
     * Both request codes rebuild the list from storage whatever the result code, so a cancelled
     * editor also causes a refresh.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 1) {
            this.adapter = new TableListAdapter(this, FilterManager.getInstance(this).getAllFilterTables());
            this.tableList.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
        } else if (i == 2) {
            this.adapter = new TableListAdapter(this, FilterManager.getInstance(this).getAllFilterTables());
            this.tableList.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.filterTableManagerActivity);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeAsUpIcon);
        // Sets result code -1 before anything else, so the caller receives it however this screen
        // closes.
        setResult(-1);
        getIntent().getBooleanExtra("is_launched_by_main_activity", false);
        this.tableList = (ExpandedListView) findViewById(ViewIds.tableListView);
        // This view is shown in place of the list when there are no tables.
        TextView textView = (TextView) findViewById(16908292);
        this.tableList.setEmptyView(textView);
        ((ImageButton) findViewById(ViewIds.addTableButton)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                FilterTableManagerActivity.this.onAddClick(view);
            }
        });
        this.adapter = new TableListAdapter(this, FilterManager.getInstance(this).getAllFilterTables());
        this.tableList.setAdapter(this.adapter);
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Only one item id is handled, by running back navigation; both paths return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != 16908332) {
            return false;
        }
        super.onBackPressed();
        return false;
    }
}
