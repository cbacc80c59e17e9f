/*
 * A dialog preference that picks an integer with a seek bar and saves it as an int under its key
 * when the dialog closes with OK. Its range and default come from the minValue, maxValue and
 * defaultValue attributes, which default to 0, 64 and 0. The summary is the preference's own
 * summary text used as a format string, filled with the saved value.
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

public class IDBitSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private TextView idBitView;
	private int idBit;
	private SeekBar idBitSeekBar;
	private int minValue;
	private int maxValue;
	private final int defaultValue;
	private int tempIdBit;
	public IDBitSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValue", 0);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValue", 64);
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
}

	public int getValue() {
		return idBit;
	}

	@Override
	public CharSequence getSummary() {
		// The summary must be set and should hold a format specifier: "Bit %d" with a saved value
		// of 8 gives "Bit 8".
		String summary = super.getSummary().toString();
		int value = this.getPersistedInt(defaultValue);
		return String.format(summary, value);
	}


	@Override
	protected View onCreateDialogView() {
		// Opening the dialog reloads the persisted value, replacing any value set through
		// setValue.
		idBit = getPersistedInt(defaultValue);
		tempIdBit = idBit;
		
		LayoutInflater li = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(MenuIds.idBitDialogLayout, null);

		

		idBitSeekBar = (SeekBar) view.findViewById(ViewIds.idBitSeekBar);
		idBitSeekBar.setMax(maxValue - minValue);
		idBitSeekBar.setProgress(idBit - minValue);
		idBitSeekBar.setOnSeekBarChangeListener(this);

		idBitView = (TextView) view.findViewById(ViewIds.idBitView);
		idBitView.setText(Integer.toString(idBit));

		return view;
	}

	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// onProgressChanged writes idBit directly, so cancelling has to restore the value saved
		// when the dialog opened.
		if (!positiveResult) {
			idBit = tempIdBit;
			return;
		}

		// When shouldPersist is false nothing is saved, yet notifyChanged still redraws the
		// summary, which then shows the older saved value.
		if (shouldPersist())
			persistInt(idBit);
		notifyChanged();
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// Progress counts from the minimum: progress 10 with minimum 0 gives 10.
		idBit = progress+minValue;
		idBitView.setText(Integer.toString(idBit));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Only changes the value returned by getValue; nothing is saved and the summary is not
	 * redrawn.
	 */
	public void setValue(int idBit) {
		this.idBit = idBit;
	}

}
