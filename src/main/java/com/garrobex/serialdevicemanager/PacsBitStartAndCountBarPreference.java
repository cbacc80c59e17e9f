/*
 * Dialog preference that edits a start bit and a bit count with two seek bars, keyed by the
 * integer passed to the constructor. The values are not stored through preference persistence;
 * callers set them with setStartBit and setBitCount. The dialog edits pending copies of both
 * values. Confirming commits them and writes them into each profile format whose bit description
 * contains the key, saving the profile through ProfileManager.
 */
package com.garrobex.serialdevicemanager;

import app.LayoutIds;
import app.ViewIds;

import profile.ProfileFormat;
import profile.ProfileManager;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class PacsBitStartAndCountBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int minStartBit;
	private int maxStartBit;
	private final int defaultStartBit;
	private int minBitCount;
	private int maxBitCount;
	private final int defaultBitCount;

	/**
	 * Committed values, shown in the summary and written to the profile.
	 */
	private int startBit;
	/**
	 * Pending values moved by the sliders. They replace the committed values only when the dialog
	 * is confirmed.
	 */
	private int originalStartBit;
	private int bitCount;
	private int originalBitCount;

	private SeekBar startBitSeekBar;
	private SeekBar bitCountSeekBar;

	private TextView startBitText;
	private TextView bitCountText;
	Context context;

	/**
	 * The key argument becomes the preference key as a decimal string, which onDialogClosed later
	 * matches against format bit descriptions.
	 */
	public PacsBitStartAndCountBarPreference(Context context, AttributeSet attrs, int key) {
		super(context, attrs);
		this.context = context;
		minStartBit = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValueStart", 0);
		maxStartBit = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValueStart",
				30);
		defaultStartBit = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValueStart",
				15);

		minBitCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValueCount", 1);
		maxBitCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValueCount",
				30);
		defaultBitCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValueCount",
				15);
		setKey(String.valueOf(key));
	}

	private String buildSummary() {
		return "Start bit: " + this.startBit + " Bit count: " + this.bitCount;
	}

	@Override
	public CharSequence getSummary() {
		return buildSummary();
	}

	public void setBitCount(int count) {
		this.bitCount = count;
		notifyChanged();
	}

	public void setStartBit(int count) {
		this.startBit = count;
		notifyChanged();
	}

	@Override
	protected View onCreateDialogView() {

		// A start bit below the range counts as unset and is replaced by the default (15 unless
		// overridden); 0 is a valid start bit.
		if (this.startBit < minStartBit) {
			this.startBit = this.defaultStartBit;
		}
		this.originalStartBit = this.startBit;

		// A bit count of 0 counts as unset and takes the default, 15 unless overridden.
		if (this.bitCount == 0) {
			this.bitCount = this.defaultBitCount;
		}
		this.originalBitCount = this.bitCount;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.preference_by_pacsbit_start_and_count, null);

		this.startBitSeekBar = (SeekBar) view.findViewById(ViewIds.start_bit_seek_bar);
		// Each bar spans max - min and is offset by its min. With the default bit count range of 1
		// to 30, the count bar runs 0 to 29 and a count of 15 sits at progress 14.
		this.startBitSeekBar.setMax(maxStartBit - minStartBit);
		this.startBitSeekBar.setProgress(this.startBit - minStartBit);
		this.startBitSeekBar.setOnSeekBarChangeListener(this);

		this.bitCountSeekBar = (SeekBar) view.findViewById(ViewIds.bit_count_seek_bar);
		this.bitCountSeekBar.setMax(maxBitCount - minBitCount);
		this.bitCountSeekBar.setProgress(this.bitCount - minBitCount);
		this.bitCountSeekBar.setOnSeekBarChangeListener(this);

		this.startBitText = (TextView) view.findViewById(ViewIds.start_bit_text);
		this.startBitText.setText("Start bit: " + Integer.toString(this.startBit));

		this.bitCountText = (TextView) view.findViewById(ViewIds.bit_count_text);
		this.bitCountText.setText("Bit count: " + Integer.toString(this.bitCount));

		return view;
	}

	@Override
	protected void onDialogClosed(boolean doSave) {
		super.onDialogClosed(doSave);
		// Cancelling copies the committed values over the pending ones, which discards any slider
		// changes.
		if (!doSave) {
			this.originalStartBit = this.startBit;
			this.originalBitCount = this.bitCount;
			return;
		}

		if (doSave) { // update preference format
			this.startBit = this.originalStartBit;
			this.bitCount = this.originalBitCount;
			notifyChanged();

			ProfileManager profileManager = ProfileManager.getInstance(context);
			// The profile is reloaded from storage before editing. A format is updated when its
			// bit description contains this key as a whole number, and the profile is saved after
			// each such update.
			profileManager.loadProfile();
			ArrayList<ProfileFormat> formats = profileManager.profile.getFormats();
			if (formats != null && formats.size() > 0) {
				for (final ProfileFormat pf : formats) {
					String bitString = pf.describeBits(pf.getFormatId());
					// With key 3, the pattern finds the 3 in "bits 3-5" but not in "13" or "30".
					// Pattern.quote keeps the key literal.
					if (Pattern.compile("(?<!\\d)" + Pattern.quote(getKey()) + "(?!\\d)").matcher(bitString).find()) {
						pf.setBitCount(this.bitCount);
						pf.setStartBit(this.startBit);
						// Saving inside the loop writes the profile once for each matching format.
						profileManager.saveProfile();
					}
				}
			}

		}

	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// One listener serves both bars, so the bar is told apart by its view id. With a start min
		// of 0, progress 7 gives a pending start bit of 7.
		if (seek.getId() == ViewIds.start_bit_seek_bar) {
			this.originalStartBit = value + minStartBit;
			this.startBitText.setText("Start bit: " + Integer.toString(this.originalStartBit));
		} else if (seek.getId() == ViewIds.bit_count_seek_bar) {
			this.originalBitCount = value + minBitCount;
			this.bitCountText.setText("Bit count: " + Integer.toString(this.originalBitCount));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
