/*
 * Lets the user pick an integer between a minimum and a maximum with a seek bar in a preference
 * dialog, and saves it as an int preference when the dialog is confirmed. Opening the dialog
 * reloads the saved value and keeps a copy of it. Each seek bar move updates the value, its label
 * and the summary. Closing the dialog either restores the copy or persists the value.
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

/**
 * Dialog preference that picks a power value with a seek bar
 */
public class PowerSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	// Namespaces to read attributes
	private static final String NS = "http://schemas.android.com/apk/res/com.garrobex";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	// Default values for defaults
	private static final int DEFAULT_CURRENT_VALUE = 15;

	// Value range
	private int maxValue, minValue;
	// Current value
	private int currentValue;

	// View elements
	private SeekBar seekBar;
	private TextView valueText;
	/**
	 * When true, the summary shows a percentage plus maxMilliwatts * value / 100 in milliwatts;
	 * otherwise it shows the value in dB.
	 */
	boolean showMilliwatts = false;
	int maxMilliwatts = 150;
	private int savedValue;
	private final int defaultValue;
	/**
	 * Constructor
	 **/
	public PowerSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The range defaults to 0..30 when the XML omits minValue or maxValue, and defaultValue
		// falls back to 15.
		minValue = attrs.getAttributeIntValue(NS, "minValue", 0);
		maxValue = attrs.getAttributeIntValue(NS, "maxValue", 30);
		defaultValue = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", DEFAULT_CURRENT_VALUE);
	}

	public int getCurrentValue() {
		return this.currentValue;
	}

	@Override
	public CharSequence getSummary() {
		return super.getSummary().toString();
	}
	
	/**
	 * Only changes the summary format, starting from the next dialog open or seek bar move.
	 */
	public void setPowerScale(boolean shouldConvert, int maxMilliwatts) {
		this.maxMilliwatts = maxMilliwatts;
		showMilliwatts = shouldConvert;
	}
	
	/**
	 * Overwritten by the persisted value whenever the dialog view is created.
	 */
	public void setCurrentValue(int value) {
		this.currentValue = value;
	}

	/**
	 * Range changes reach the seek bar only when the dialog view is next created.
	 */
	public void setMaxValue(int maxValue) {
	    this.maxValue = maxValue;
	}

	public void setMinValue(int minValue) {
	    this.minValue = minValue;
	}
	
	@Override
	protected View onCreateDialogView() {
		// Remember what the old value was in case they cancel the dialog
		savedValue = currentValue = getPersistedInt(defaultValue);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(MenuIds.slider_preference_dialog, null);
				
		seekBar = (SeekBar) layout.findViewById(ViewIds.slider_slider);
		// The seek bar runs from 0 to max - min, so progress is offset by minValue: with range
		// 5..30 and value 15, max is 25 and progress is 10.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue); // init the progress without notification
		seekBar.setOnSeekBarChangeListener(this);
		valueText = (TextView) layout.findViewById(ViewIds.slider_value);
		valueText.setText(Integer.toString(currentValue));
                if (showMilliwatts) {
		    // Integer division truncates: with a 150 mW maximum, a value of 15 gives 2250 / 100 =
		    // 22 mW.
		    super.setSummary(String.format("Current value is: %d%% (%d mW)",currentValue,maxMilliwatts*currentValue/100));
                } else {
		    super.setSummary(String.format("Current value is: %s dB", currentValue));
                }

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positive) {
		super.onDialogClosed(positive);
		// On cancel, the value from when the dialog opened is restored, and nothing is saved or
		// notified.
		if (!positive) {
			currentValue = savedValue;
			return;
		}
		if (shouldPersist()) {
			persistInt(currentValue);
		}
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// Maps progress back to the value: progress 10 with minValue 5 gives 15.
		currentValue = newValue + minValue;
		valueText.setText(Integer.toString(currentValue));
                if (showMilliwatts) {
		    super.setSummary(String.format("Current value is: %d%% (%d mW)",currentValue,maxMilliwatts*currentValue/100));
                } else {
		    super.setSummary(String.format("Current value is: %s dB", currentValue));
                }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
