/*
 * Dialog preference that edits a plain integer with a seek bar and shows it with a unit, "sec" by
 * default. Bounds come from minValue and maxValue in the app namespace (defaults 0 and 60) and the
 * default from android:defaultValue (10). onCreateDialogView loads the persisted value into the
 * seek bar, onProgressChanged tracks it, and onDialogClosed persists it only on OK and restores it
 * on cancel. The setters change bounds and unit for the next time the dialog view is built.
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

public class TimingSeekBar3Preference  extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener
{
	private SeekBar seekBar;
	private TextView summaryView;

	private int minValue;
	private int maxValue;
	private int value;
	private final int defaultValue;
	private int savedValue;

	private String unit;
	
	public TimingSeekBar3Preference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValue", 0);
		
        maxValue     = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex","maxValue", 60);        
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","defaultValue", 10);     
		unit = "sec";
	}

	public int getValue() {
		return value;
	}

	@Override
	public CharSequence getSummary() 
	{
		// The summary must be set, and it is used as a format pattern that receives the persisted
		// value unscaled; for example, 10 stays 10.
		String summary = super.getSummary().toString();		
		int value = getPersistedInt(defaultValue);
		return String.format(summary, value);
	}
	
	public void setValue(int seekValue) 
	{
		value = seekValue;
	}
	
	/**
	 * Takes effect the next time the dialog is opened, because onCreateDialogView reads maxValue
	 * and minValue only then.
	 */
	public void setMaxValue(int value) {
		maxValue = value;
	}

	public void setMinValue(int value) {
		minValue = value;
	}

	public void setUnit(String value) {
		unit = value;
	}

	@Override
	protected View onCreateDialogView() 
	{
		value = getPersistedInt(defaultValue);
		savedValue = value;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(MenuIds.seekBarDialog, null);
		
		seekBar = (SeekBar) view.findViewById(ViewIds.prefSeekBar);
		// The seek bar covers maxValue - minValue steps; with the defaults that is 60, and
		// progress 0 means minValue.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(value - minValue);
		seekBar.setOnSeekBarChangeListener(this);
		
		summaryView = (TextView) view.findViewById(ViewIds.prefValueText);
		summaryView.setText(Integer.toString(value) + " " + unit);
		
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
		
		if (!positiveResult) {
			// On cancel the edited value is discarded and nothing is persisted or redrawn.
			value = savedValue;
			return;
		}
		
		if (shouldPersist()) 
		{
			persistInt(value);
		}
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) 
	{
		// Example: with minValue 0, progress 25 gives 25, shown as "25 sec" with the default unit.
		value = progress + minValue;		
		summaryView.setText(Integer.toString(value) + " " + unit);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		
	}

}
