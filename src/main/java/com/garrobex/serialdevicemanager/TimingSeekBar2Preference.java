/*
 * Dialog preference that edits a timing value in steps of 10 ms with a seek bar. Bounds come from
 * minValue and maxValue in the app namespace (defaults 0 and 50) and the default from
 * android:defaultValue (0). onCreateDialogView loads the persisted step count into the seek bar,
 * onProgressChanged tracks the live value, and onDialogClosed persists it only on OK and restores
 * it on cancel. The stored value is the step count; the summary and the dialog text show it
 * multiplied by ten.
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

public class TimingSeekBar2Preference  extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener
{
	private SeekBar seekBar;
	private TextView summaryView;

	private int minValue;
	private int maxValue;
	private int value;
	private final int defaultValue;
	private int savedValue;
	
	public TimingSeekBar2Preference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValue", 0);
		
        maxValue     = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex","maxValue", 50);        
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","defaultValue", 0);
	}

	public int getValue() {
		return value;
	}

	@Override
	public CharSequence getSummary() 
	{
		// The summary must be set, and it is used as a format pattern taking one integer; for
		// example, a persisted 12 shows as 120.
		String summary = super.getSummary().toString();		
		int value = getPersistedInt(defaultValue) * 10;
		return String.format(summary, value);
	}
	
	public void setValue(int seekValue) 
	{
		value = seekValue;
	}

	@Override
	protected View onCreateDialogView() 
	{
		value = getPersistedInt(defaultValue);
		// Keeps the value the dialog opened with, so a cancel can restore it.
		savedValue = value;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(MenuIds.seekBarDialog, null);
		
		seekBar = (SeekBar) view.findViewById(ViewIds.prefSeekBar);
		// With the default bounds of 0 and 50, progress runs from 0 to 50, which is 0 to 500 ms.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(value - minValue);
		seekBar.setOnSeekBarChangeListener(this);
		
		summaryView = (TextView) view.findViewById(ViewIds.prefValueText);
		summaryView.setText(Integer.toString(value * 10) + " ms");
		
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
		
		if (!positiveResult) {
			value = savedValue;
			return;
		}
		
		if (shouldPersist()) 
		{
			persistInt(value);
		}
		// Makes the preference screen redraw, so getSummary shows the newly persisted value.
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) 
	{
		// Progress is offset from minValue; for example, with minValue 0, progress 7 gives 7
		// steps, shown as 70 ms.
		value = progress + minValue;		
		summaryView.setText(Integer.toString(value * 10) + " ms");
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
