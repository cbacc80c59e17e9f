/*
 * A dialog preference that edits a start bit, a bit count and a one-character delimiter. The seek
 * bars change only the temporary values, and those are committed when the dialog closes with OK.
 * The delimiter changes at once when the spinner or the None button is used. On OK, the values are
 * written into every BitFormat of the ProfileEngine profile whose label holds this preference's
 * key as a standalone number. The profile is saved after each match. The summary is rebuilt from
 * the fields each time it is asked for.
 */
package com.garrobex.serialdevicemanager;

import app.MenuIds;
import app.ViewIds;

import app.device.config.AppLog;

import app.profile.BitFormat;
import app.profile.ProfileEngine;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FacBitStartAndCountBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private TextView startBitView;
	private int startBit;
	private SeekBar startBitSeekBar;
	private TextView bitCountView;
	private int bitCount;
	private SeekBar bitCountSeekBar;
	private int minStartValue;
	private int maxStartValue;
	private final int defaultStartValue;
	private int tempStartBit;

	private int minCountValue;
	private int maxCountValue;
	private final int defaultCountValue;
	private int tempBitCount;
	private String delimiter;
	Context context;

	private TextView delimiterView;
	private Spinner delimiterSpinner;
	private List delimiterChars;

	private Button noneButton;
	private boolean skipInitialSelection;

	/**
	 * defStyle is not used as a style; it becomes the key. Minimum and maximum are read from the
	 * app namespace and defaults from the android namespace: start range 0..30, count range 1..30,
	 * both defaulting to 15.
	 */
	public FacBitStartAndCountBarPreference(Context context, AttributeSet attrs,
											int defStyle) {
		super(context, attrs);
		this.context = context;
		minStartValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValueStart", 0);
		maxStartValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValueStart", 30);
		defaultStartValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValueStart", 15);

		minCountValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValueCount", 1);
		maxCountValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValueCount", 30);
		defaultCountValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValueCount", 15);
		// The key is the decimal text of defStyle, for example "2", and onDialogClosed looks for
		// it in format labels.
		this.setKey(String.valueOf(defStyle));
	}


	@Override
	public CharSequence getSummary() {
		return buildSummaryText();
	}
	/**
	 * notifyChanged makes the summary show the new delimiter.
	 */
	public void setDelimiter(String delim) {
		delimiter = delim;
		notifyChanged();
	}
	public void setBitCount(int bitCount) {
		this.bitCount = bitCount;
		notifyChanged();
	}

	@Override
	public void onBindDialogView(View v) {
		// The list is rebuilt on every bind and holds 95 one-character strings, from space through
		// tilde.
		delimiterChars = new ArrayList();
		// printable ASCII characters
		for(int i = 32; i <= 126; i++) {
			char aChar = (char)i;
			String val = Character.toString(aChar);
			delimiterChars.add(val);
		}

		delimiterView = (TextView) v.findViewById(ViewIds.delimiterView);
		delimiterView.setText(delimiter);
		delimiterSpinner = (Spinner) v.findViewById(ViewIds.delimiterSpinner);
		noneButton = (Button) v.findViewById(ViewIds.noneButton);
		noneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.LOG.log("CustomFACCharDialogPreference onClick NONE\n");
				// The view shows NONE but delimiter becomes an empty string. This happens at once,
				// even if the dialog is later cancelled.
				delimiterView.setText("NONE");
				delimiter = "";
			}
		});
		delimiterAdapter = new ArrayAdapter(context ,android.R.layout.simple_spinner_item, delimiterChars);
		delimiterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		delimiterSpinner.setAdapter(delimiterAdapter);
		// getPosition gives -1 when the delimiter is not in the list, for example when it is empty
		// or null. The flag then makes the listener ignore the spinner's first selection report,
		// so the delimiter is not replaced by the first entry, a space. When the delimiter is
		// found, that first report just sets the same value again.
		int spinnerPosition = delimiterAdapter.getPosition(delimiter);
		skipInitialSelection = spinnerPosition < 0;
		delimiterSpinner.setSelection(spinnerPosition, true);
		delimiterSpinner.setOnItemSelectedListener(spinnerListener);
	}

	@Override
	protected View onCreateDialogView() {
		// A start bit below the range counts as unset and is shown as the default 15 when the
		// dialog opens; 0 is a valid start bit.
		if (startBit < minStartValue) {
			startBit = defaultStartValue;
		}
		tempStartBit = startBit;
		// A bit count of 0 counts as unset and opens at the default, 15.
		if (bitCount == 0) {
			bitCount = defaultCountValue;
		}
		tempBitCount = bitCount;

		LayoutInflater li = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(MenuIds.facBitDialogLayout, null);



		startBitSeekBar = (SeekBar) view.findViewById(ViewIds.startBitSeekBar);
		// The seek bar runs from 0 to max-min. With start min 0 and max 30, start bit 15 is
		// progress 15; with count min 1, a count of 15 is progress 14.
		startBitSeekBar.setMax(maxStartValue - minStartValue);
		startBitSeekBar.setProgress(startBit - minStartValue);
		startBitSeekBar.setOnSeekBarChangeListener(this);

		bitCountSeekBar = (SeekBar) view.findViewById(ViewIds.bitCountSeekBar);
		bitCountSeekBar.setMax(maxCountValue - minCountValue);
		bitCountSeekBar.setProgress(bitCount - minCountValue);
		bitCountSeekBar.setOnSeekBarChangeListener(this);

		startBitView = (TextView) view.findViewById(ViewIds.startBitView);
		startBitView.setText("Start bit: " + Integer.toString(startBit));

		bitCountView = (TextView) view.findViewById(ViewIds.bitCountView);
		bitCountView.setText("Bit count: " + Integer.toString(bitCount));

		return view;
	}

	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancelling drops the seek bar edits; a delimiter changed during the dialog is not rolled
		// back.
		if (!positiveResult) {
			tempStartBit = startBit;
			tempBitCount = bitCount;
			return;
		}


		if (positiveResult) {
			startBit = tempStartBit;
			bitCount = tempBitCount;
			notifyChanged();
			// The profile is loaded fresh before the matching formats are edited and saved.
			ProfileEngine profileEngine = ProfileEngine.getInstance(context);
			profileEngine.load();
			ArrayList formats = profileEngine.profile.getFormats();
			if(formats != null) {
				if(formats.size() > 0) {
					for (Object obj : formats) {
						BitFormat format = (BitFormat) obj;
						String label = format.formatLabel(format.getFormatId());
						// The lookarounds require the key not to touch other digits: key "1"
						// matches "Format 1" but not "Format 12" or "10".
						if (Pattern.compile("(?<!\\d)" + Pattern.quote(this.getKey()) + "(?!\\d)").matcher(label).find()) {
							format.setBitCount(bitCount);
							format.setStartBit(startBit);
							format.setDelimiter(delimiter);
							profileEngine.save();
						}
					}
				}
			}

		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// One listener serves both bars and tells them apart by view id.
		if(seekBar.getId() == ViewIds.startBitSeekBar) {
			tempStartBit = progress+minStartValue;
			startBitView.setText("Start bit: " + Integer
					.toString(tempStartBit));
		}else if(seekBar.getId() == ViewIds.bitCountSeekBar) {
			// Progress 14 with count minimum 1 gives a bit count of 15.
			tempBitCount = progress+minCountValue;
			bitCountView.setText("Bit count: " + Integer
					.toString(tempBitCount));
		}

	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * No range check is made; a value below the start minimum is replaced by the default the next
	 * time the dialog opens.
	 */
	public void setStartBit(int startBit) {
		this.startBit = startBit;
		notifyChanged();
	}
	void updateDelimiterView() {
		delimiterView.setText(delimiter);
	}
	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			AppLog.LOG.log("CustomFACCharDialogPreference spinner onItemSelected\n");
			if (skipInitialSelection) {
				skipInitialSelection = false;
				return;
			}
			delimiter = (String) delimiterChars.get(i);
			updateDelimiterView();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};
	/**
	 * Produces text such as "Start bit: 3 Bit count: 8 Delimiter: ,".
	 */
	private String buildSummaryText() {
		StringBuilder sb = new StringBuilder();
		sb.append("Start bit: ");
		sb.append(startBit);
		sb.append(" Bit count: ");
		sb.append(bitCount);
		sb.append(" Delimiter: ");
		sb.append(delimiter);
		return sb.toString();
	}

	private ArrayAdapter delimiterAdapter;
}
