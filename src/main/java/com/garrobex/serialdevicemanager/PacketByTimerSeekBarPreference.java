/*
 * Dialog preference that picks an integer with a seek bar and persists it. Each stored unit is
 * shown as five milliseconds, and a value of zero or less is shown as Disabled. Opening the dialog
 * loads the persisted value and remembers it. Slider moves update the value and its label, and
 * closing either persists the value or restores the remembered one.
 */
package com.garrobex.serialdevicemanager;

import app.LayoutIds;
import app.ViewIds;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class PacketByTimerSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int minValue;
	private int maxValue;
	private int savedValue;
	private int value;
	private final int defaultValue;

	private SeekBar seekBar;
	private TextView valueText;

	public PacketByTimerSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The range comes from custom-namespace attributes, 0 to 1000 when absent, and the default
		// value from the standard defaultValue attribute.
		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValue", 0);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValue", 1000);
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * The declared summary is used as a format pattern, so the preference definition must set a
	 * summary. For a summary of "Every %d" and a stored 4, this returns "Every 20 ms".
	 */
	@Override
	public CharSequence getSummary() {
		String summary = super.getSummary().toString();
		int v = getPersistedInt(this.defaultValue);
		if (v > 0) {
			return String.format(summary, v * 5) + " ms";
		} else {
			return "Disabled";
		}
	}

	/**
	 * Changes only the in-memory value. Nothing is persisted, and opening the dialog reloads the
	 * persisted value over it.
	 */
	public void setValue(int value) {
		this.value = value;
	}

	@Override
	protected View onCreateDialogView() {
		this.value = getPersistedInt(this.defaultValue);
		this.savedValue = this.value;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.preference_seek_bar, null);

		this.seekBar = (SeekBar) view.findViewById(ViewIds.seek_bar);
		// The bar runs from 0 to max - min and is offset by min. With min 0 and a value of 20, the
		// thumb sits at 20 and the label reads 100 ms.
		this.seekBar.setMax(maxValue - minValue);
		this.seekBar.setProgress(this.value - minValue);
		this.seekBar.setOnSeekBarChangeListener(this);

		this.valueText = (TextView) view.findViewById(ViewIds.value_text);
		String s = "Disabled";
		if (this.value > 0) {
			s = Integer.toString(this.value * 5) + " ms";
		}
		this.valueText.setText(s);

		return view;
	}

	@Override
	protected void onDialogClosed(boolean doSave) {
		super.onDialogClosed(doSave);
		if (!doSave) {
			this.value = this.savedValue;
			return;
		}

		if (shouldPersist()) {
			persistInt(this.value);
		}
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		this.value = value + minValue;
		String s = "Disabled";
		if (this.value > 0) {
			s = Integer.toString(this.value * 5) + " ms";
		}
		valueText.setText(s);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
