/*
 * A dialog preference that edits a whole number of seconds with a seek bar bounded by minValue and
 * maxValue, both read from XML attributes. Opening the dialog reads the persisted value and keeps
 * a copy. Moving the bar updates currentValue and the label. OK persists the value and refreshes
 * the summary, while cancel restores the copy. A value of zero or less is shown as "Disabled".
 */
package com.garrobex.serialdevicemanager;

import app.ViewIds;
import app.MenuIds;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class WatchDogTimerSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private static final String androidns = "http://schemas.android.com/apk/res/android";
    private static final String app = "http://schemas.android.com/apk/res/com.garrobex";

    private SeekBar seekBar;
    private TextView valueText;

    private int minValue;
    private int maxValue;
    private final int defaultValue;
    private int currentValue;
    private int previousValue;

    public WatchDogTimerSeekBarPreference(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        // These bounds are read from the app namespace, and a missing attribute gives 0 and 20.
        minValue = attributeSet.getAttributeIntValue(app, "minValue", 0);
        maxValue = attributeSet.getAttributeIntValue(app, "maxValue", 20);
        // defaultValue is the fallback for getPersistedInt when nothing has been stored yet.
        defaultValue = attributeSet.getAttributeIntValue(androidns, "defaultValue", 0);
    }

    public int getValue() {
        return currentValue;
    }

    @Override
    public CharSequence getSummary(){
        // The XML summary is used as a format string; for example, "%d" with a stored 5 gives "5
        // sec".
        final String summary=super.getSummary().toString();
        int value=getPersistedInt(defaultValue);
        return (value>0)?String.format(summary, value) + " sec":"Disabled";
    }

    public void setValue(int currentValue) {
        this.currentValue = currentValue;
    }

    @Override
    protected View onCreateDialogView() {

        // previousValue is the snapshot that a cancel restores.
        previousValue = currentValue = getPersistedInt(defaultValue);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(MenuIds.menuJ, null);

        seekBar = (SeekBar) layout.findViewById(ViewIds.viewC1);
        // The bar runs from 0 to max-min, and progress is offset by minValue. With min 5 and max
        // 20, the bar spans 0–15, and progress 0 means 5 seconds.
        seekBar.setMax(maxValue-minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) layout.findViewById(ViewIds.viewq0);
        String text = currentValue > 0 ? Integer.toString(currentValue) + " sec" : "Disabled";
        valueText.setText(text);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            // On cancel, nothing is persisted.
            currentValue = previousValue;
            return;
        }
        if (shouldPersist()) {
            persistInt(currentValue);
        }
        // notifyChanged lets the shown summary pick up the new persisted value.
        notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // This adds back the offset removed in onCreateDialogView.
        currentValue = value + minValue;
        String text = currentValue > 0 ? Integer.toString(currentValue) + " sec" : "Disabled";
        valueText.setText(text);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}

    @Override
    public void onStopTrackingTouch(SeekBar seek) {}
}
