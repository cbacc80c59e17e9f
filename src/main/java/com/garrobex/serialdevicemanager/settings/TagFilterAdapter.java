/*
 * Shows a list of tag filter rows and lets the user toggle, edit, add and remove them through row
 * icons and a modal edit dialog. Each change is applied to the shared list first and then reported
 * to a FilterEditListener, which must be set before any row is clicked. The open dialog keeps its
 * state in the editText, soundView, soundUri and editing fields, and save, cancel and dismiss each
 * clear them so the next dialog starts empty. A sound picked elsewhere reaches the open dialog
 * through setSound.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DrawableIds;
import app.LayoutIds;
import app.ViewIds;

import app.bluetooth.ToastUtil;
import app.database.FilterManager;
import app.database.FilterTable;
import app.device.config.AppLog;
import app.filter.FilterTagRow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TagFilterAdapter extends ArrayAdapter {
    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        private TextView positionView;
        private ImageView toggleIcon;
        private TextView tagView;
        private ImageView deleteIcon;
        private TextView soundTextView;
    }

    EditText editText;
    Activity activity;
    List filters;
    /**
     * Sound-name label of the open edit dialog; it is null whenever no dialog is open, and
     * setSound then only stores the URI.
     */
    public TextView soundView = null;
    /**
     * True from the moment a dialog is built until it is saved, cancelled or dismissed;
     * showEditDialog checks it so a second dialog is not opened.
     */
    boolean editing = false;
    /**
     * Sound URI pending in the open dialog, copied into the row on save; the empty string means no
     * sound.
     */
    String soundUri =  "";
    FilterManager database;
    FilterTable filterTable;
    /**
     * Called without a null check by toggle, save, remove and Disable, so setListener must run
     * before any of those.
     */
    FilterEditListener listener = null;
    public TagFilterAdapter(Activity activity, List list, FilterManager filterManager, FilterTable filterTable) {
        super(activity, LayoutIds.tagFilterItem, list);
        this.activity = activity;
        this.filters = list;
        this.database = filterManager;
        this.filterTable = filterTable;
    }

    /**
     * Flips the enabled flag of the row at index i, logs the new state and reports the changed row
     * to the listener.
     */
    private void toggleFilter(int i, View view) {
        FilterTagRow filterTagRow = (FilterTagRow) this.filters.get(i);
        filterTagRow.setEnabled(!filterTagRow.isEnabled());
        AppLog.LOG.printf("OnClick.Filter pos:%d Enable:%B  EPC:%s\n", new Object[]{Integer.valueOf(i), Boolean.valueOf(filterTagRow.isEnabled()), filterTagRow.getTag()});
        this.filters.set(i, filterTagRow);
        this.listener.onFilterUpdated(filterTagRow);
    }

    /**
     * Handles the dialog's positive button, where i is -1 for a new filter or the index of the row
     * being edited. The input is uppercased, so "e2801" becomes "E2801". An empty tag saves
     * nothing and only clears the pending sound and the field.
     */
    private void saveFilter(int i, CheckBox checkBox, DialogInterface dialogInterface, int i2) {
        this.editing = false;
        this.soundView = null;
        String str = "";
        EditText editText = this.editText;
        if (editText != null) {
            str = editText.getText().toString().toUpperCase();
        }
        if (str.length() == 0) {
            this.soundUri = "";
            this.editText = null;
            return;
        }
        // For a new filter, a tag the database already holds is rejected with a toast rather than
        // being added a second time.
        if (i == -1) {
            if (this.database.isScanExist(str)) {
                showToast(String.format("'%s' is already in filter tables", new Object[]{str}), null);
                this.soundUri = "";
                this.editText = null;
                return;
            }
            // The enabled state comes from the dialog checkbox, not from a default.
            FilterTagRow filterTagRow = new FilterTagRow(str, this.soundUri, checkBox.isChecked());
            this.filters.add(filterTagRow);
            this.listener.onFilterAdded(filterTagRow);
        } else if (i >= 0) {
            FilterTagRow filterTagRow2 = (FilterTagRow) this.filters.get(i);
            filterTagRow2.setEnabled(checkBox.isChecked());
            filterTagRow2.setTag(this.editText.getText().toString());
            filterTagRow2.setSoundUri(this.soundUri);
            this.filters.set(i, filterTagRow2);
            this.listener.onFilterUpdated(filterTagRow2);
        }
        // Cleared here so a later dialog does not inherit this sound or this edit field.
        this.soundUri = "";
        this.editText = null;
    }

    /**
     * Runs after any button closes the dialog as well as on other dismissals, so the state is
     * cleared even when Disable was pressed.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        this.editing = false;
        this.editText = null;
        this.soundView = null;
        this.soundUri = "";
    }

    /**
     * Cancel discards the typed tag and any picked sound, and the row list is left unchanged.
     */
    private void onEditCancelled(DialogInterface dialogInterface, int i) {
        this.soundView = null;
        this.editing = false;
        this.soundUri = "";
        this.editText = null;
    }

    /**
     * Requires the adapter's activity to be a TableFiltersSettingsActivity, or the cast throws
     * ClassCastException.
     */
    private void onSoundClick(View view) {
        ((TableFiltersSettingsActivity) this.activity).pickRingtone();
    }

    /**
     * Opens the dialog prefilled with the row's current tag, sound and enabled state, passing the
     * index so that save updates this row.
     */
    private void onEditClick(int i, View view) {
        FilterTagRow filterTagRow = (FilterTagRow) this.filters.get(i);
        showEditDialog(i, filterTagRow.getTag(), filterTagRow.getSoundUri(), filterTagRow.isEnabled());
    }

    /**
     * Disable changes no row itself; it asks the listener to reset, and the dialog's dismiss then
     * clears the edit state.
     */
    private void onEditDisabled(DialogInterface dialogInterface, int i) {
        this.listener.onReset();
    }

    /**
     * The bounds check ignores clicks that carry a stale position. The listener is told before the
     * row leaves the list, so it still sees the row at index i.
     */
    private void onRemoveClick(int i, View view) {
        if (i >= 0 && i < this.filters.size()) {
            FilterTagRow filterTagRow = (FilterTagRow) this.filters.get(i);
            AppLog.LOG.printf("OnClick.Remove pos:%d Enable:%B  EPC:%s\n", new Object[]{Integer.valueOf(i), Boolean.valueOf(filterTagRow.isEnabled()), filterTagRow.getTag()});
            this.listener.onFilterRemoved(filterTagRow);
            this.filters.remove(i);
        }
    }

    /**
     * Listeners are rebound on every call because a recycled row view may now show a different
     * position.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(LayoutIds.tagFilterRow, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.positionView = (TextView) view.findViewById(ViewIds.filterPositionText);
            viewHolder.toggleIcon = (ImageView) view.findViewById(ViewIds.filterToggleIcon);
            viewHolder.tagView = (TextView) view.findViewById(ViewIds.filterTagText);
            viewHolder.deleteIcon = (ImageView) view.findViewById(ViewIds.filterDeleteIcon);
            viewHolder.soundTextView = (TextView) view.findViewById(ViewIds.filterSoundText);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.toggleIcon.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                toggleFilter(i, view);
            }
        });
        View.OnClickListener editClickListener = new View.OnClickListener() {
            public final void onClick(View view) {
                onEditClick(i, view);
            }
        };
        viewHolder.tagView.setOnClickListener(editClickListener);
        viewHolder.soundTextView.setOnClickListener(editClickListener);
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onRemoveClick(i, view);
            }
        });
        FilterTagRow filterTagRow = (FilterTagRow) this.filters.get(i);
        // Positions are shown 1-based, so index 0 displays "1".
        viewHolder.positionView.setText(String.format("%s", new Object[]{Integer.valueOf(i + 1)}));
        if (filterTagRow.isEnabled()) {
            viewHolder.toggleIcon.setImageResource(DrawableIds.filterEnabledIcon);
        } else {
            viewHolder.toggleIcon.setImageResource(DrawableIds.filterDisabledIcon);
        }
        viewHolder.tagView.setText("Tag:" + filterTagRow.getTag());
        viewHolder.deleteIcon.setImageResource(DrawableIds.deleteIcon);
        // A null sound URI is normalised to the empty string on the row itself, so the length
        // check below cannot fail.
        if (filterTagRow.getSoundUri() == null) {
            filterTagRow.setSoundUri("");
        }
        if (filterTagRow.getSoundUri().length() > 0) {
            // The label shows the ringtone title resolved from the stored URI, not the URI text.
            Uri parse = Uri.parse(filterTagRow.getSoundUri());
            String title = RingtoneManager.getRingtone(this.activity.getApplicationContext(), parse).getTitle(this.activity.getApplicationContext());
            viewHolder.soundTextView.setText("Sound:" + title);
        } else {
            viewHolder.soundTextView.setText("");
        }
        return view;
    }

    public List getFilters() {
        return this.filters;
    }

    /**
     * Opens the edit dialog for an existing row (position >= 0) or a new filter (position -1),
     * prefilled with tag str, sound URI str2 and enabled flag z. A null tag or sound becomes the
     * empty string. For a new filter whose tag the database already holds, only a toast appears.
     */
    public void showEditDialog(final int position, String str, String str2, final boolean z) {
        String str3 = "";
        if (position == -1 && this.database.isScanExist(str)) {
            showToast(String.format("'%s' is already in filter tables", new Object[]{str}), null);
            return;
        }
        // A dialog is already open: only fill in its tag field while it is empty
        if (this.editing) {
            EditText editText = this.editText;
            if (editText != null && editText.getText().toString().length() != 0) {
                return;
            }
            assert this.editText != null;
            this.editText.setText(str);
            return;
        }
        // Set before the dialog is built, so calls that arrive while it is open only fill the tag
        // field.
        this.editing = true;
        if (str == null) {
            str = str3;
        }
        if (str2 != null) {
            str3 = str2;
        }
        AppLog.LOG.printf("TagFilterAdaptor.showAlertEgit[position: %d] %s, %s, %B\n", Integer.valueOf(position), str, str3, Boolean.valueOf(z));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Not cancelable, so the dialog closes only through its three buttons.
        builder.setCancelable(false);
        LinearLayout linearLayout = (LinearLayout) this.activity.getLayoutInflater().inflate(LayoutIds.tagFilterEditDialog, null);
        builder.setView(linearLayout);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialogInterface) {
                onDialogDismissed(dialogInterface);
            }
        });
        TextView textView = (TextView) linearLayout.findViewById(ViewIds.soundLabel);
        this.editText = (EditText) linearLayout.findViewById(ViewIds.tagEditText);
        TextView textView2 = (TextView) linearLayout.findViewById(ViewIds.soundNameText);
        final CheckBox checkBox = (CheckBox) linearLayout.findViewById(ViewIds.enableCheckBox);
        // AllCaps uppercases typed text as well, matching the uppercasing done in saveFilter.
        this.editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        checkBox.setChecked(z);
        this.editText.setText(str);
        // Seeds the pending sound with the row's current one, so saving without picking a new
        // sound keeps it.
        this.soundUri = str3;
        String str4 = "";
        if (str3.length() > 0) {
            Uri parse = Uri.parse(str3);
            str4 = RingtoneManager.getRingtone(this.activity.getApplicationContext(), parse).getTitle(this.activity.getApplicationContext());
        }
        textView2.setText(str4);
        // Kept so setSound can update this label while the dialog is open.
        this.soundView = textView2;
        View.OnClickListener soundClickListener = new View.OnClickListener() {
            public final void onClick(View view) {
                onSoundClick(view);
            }
        };
        textView2.setOnClickListener(soundClickListener);
        textView.setOnClickListener(soundClickListener);
        builder.setPositiveButton(17039370, null);
        builder.setNegativeButton(17039360, null);
        builder.setNeutralButton((CharSequence) "Disable", null);
        // Each button hands off to a handler that clears the shared dialog state; the positive one
        // also carries the position and checkbox to saveFilter.
        builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                saveFilter(position, checkBox, dialogInterface, i);
            }
        });
        builder.setNegativeButton(17039360, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                onEditCancelled(dialogInterface, i);
            }
        });
        builder.setNeutralButton((CharSequence) "Disable", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                onEditDisabled(dialogInterface, i);
            }
        });
        builder.show();
    }

    /**
     * Stores the picked URI as the pending sound and shows its ringtone title in the open dialog.
     * With no dialog open the URI is still stored, but it is overwritten or cleared when the next
     * dialog opens or closes.
     */
    public void setSound(Uri uri) {
        this.soundUri = uri.toString();
        String title = RingtoneManager.getRingtone(this.activity.getApplicationContext(), uri).getTitle(this.activity.getApplicationContext());
        TextView textView = this.soundView;
        if (textView != null) {
            textView.setText(title);
        }
    }

    public void setListener(FilterEditListener filterEditListener) {
        this.listener = filterEditListener;
    }

    public void showToast(String str, String str2) {
        ToastUtil.show(this.activity, str, 1);
    }

    /**
     * Receives each change after it has been applied to the row list: added, removed, updated, or
     * a reset request from the Disable button.
     */
    public interface FilterEditListener {
        void onFilterAdded(FilterTagRow filterTagRow);

        void onFilterRemoved(FilterTagRow filterTagRow);

        void onFilterUpdated(FilterTagRow filterTagRow);

        void onReset();
    }
}
