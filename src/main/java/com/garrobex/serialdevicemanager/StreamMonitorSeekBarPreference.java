/*
 * Presents an integer setting as a seek bar in a dialog, where each unit means five seconds and 0
 * means disabled. The range comes from minValue and maxValue attributes in the app namespace,
 * defaulting to 0 and 36. onCreateDialogView loads the persisted value and onProgressChanged
 * tracks the bar. onDialogClosed then either persists the value or restores the one from when the
 * dialog opened.
 */
package com.garrobex.serialdevicemanager;

import app.MenuIds;
import app.ViewIds;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class StreamMonitorSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private final int  defaultValue;
    private int maxValue = 36;
    private int minValue = 0;
    private int originalValue;
    private SeekBar seekBar;
    private TextView summaryView;
    private int value;

    public StreamMonitorSeekBarPreference(Context context, AttributeSet parameters) {
        super(context, parameters);

        minValue = parameters.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValue", 0);
        maxValue = parameters.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValue", 36);
        defaultValue = parameters.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
    }

    public int getValue() {
        return value;
    }

    @Override
    public CharSequence getSummary() {
        String summary = super.getSummary().toString();
        // Uses the persisted value, not the one being dragged. The summary needs a format
        // placeholder: with value 12 it is filled with 60 and " sec" is appended, while 0 or less
        // shows disabled.
        int iValue = getPersistedInt(defaultValue);
        String displayValue;
        if (iValue > 0) {
            displayValue = String.format(summary, iValue * 5) + " sec";
        } else {
            displayValue = "disabled";
        }
        return displayValue;
    }

    public void setValue(int iValue) {
        value = iValue;
    }

    @Override
    protected View onCreateDialogView() {
        value = getPersistedInt(defaultValue);
        originalValue = value;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(MenuIds.stream_monitor_preference, null);
        seekBar = (SeekBar) view.findViewById(ViewIds.seek_bar);
        // The bar runs from 0 to max minus min and is offset by min. With min 2 and max 36 it
        // spans 0 to 34, and value 10 sits at 8.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(value - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        summaryView = (TextView) view.findViewById(ViewIds.text_value);
        String valueStr = value > 0 ? Integer.toString(value * 5) + " sec" : "disabled";
        summaryView.setText(valueStr);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean iValue) {
        super.onDialogClosed(iValue);
        // A negative close drops the dragged value; a positive one persists it, and notifyChanged
        // refreshes the shown summary.
        if (!iValue) {
            value = originalValue;
        } else {
            if (shouldPersist()) {
                persistInt(value);
            }
            notifyChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: with min 0, progress 12 gives value 12, shown as 60 sec.
        value = (minValue + progress);
        String valueStr = value > 0 ? Integer.toString(value * 5) + " sec" : "disabled";
        summaryView.setText(valueStr);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar2) {
    }
}
