/*
 * Dialog preference that chooses a page count with a seek bar, from 1 to 17 with a default of 2
 * unless the attributes override them. The dialog loads the persisted count and remembers it.
 * Slider moves update the count and its label, and closing either persists the count or restores
 * the remembered one. The summary formats the persisted count into the declared summary text.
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

public class PagesSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int minPages;
	private int maxPages;
	private int savedPages;
	private int pages;
	private final int defaultPages;

	private SeekBar pagesSeekBar;
	private TextView pagesText;

	public PagesSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		minPages = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "minValue", 1);
		maxPages = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", "maxValue", 17);
		defaultPages = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 2);
	}

	public int getValue() {
		return this.pages;
	}

	/**
	 * Needs a declared summary, which is used as a format pattern. With "%d pages" and a stored 3,
	 * it returns "3 pages".
	 */
	@Override
	public CharSequence getSummary() {
		String summary = super.getSummary().toString();
		int pages = getPersistedInt(this.defaultPages);
		return String.format(summary, pages);
	}

	/**
	 * Changes only the in-memory count. Nothing is persisted, and opening the dialog reloads the
	 * persisted count over it.
	 */
	public void setValue(int pages) {
		this.pages = pages;
	}

	@Override
	protected View onCreateDialogView() {
		this.pages = getPersistedInt(this.defaultPages);
		this.savedPages = this.pages;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.preference_seek_bar, null);

		this.pagesSeekBar = (SeekBar) view.findViewById(ViewIds.seek_bar);
		// With the default range the bar runs 0 to 16, and the default count of 2 sits at progress
		// 1.
		this.pagesSeekBar.setMax(maxPages - minPages);
		this.pagesSeekBar.setProgress(this.pages - minPages);
		this.pagesSeekBar.setOnSeekBarChangeListener(this);

		this.pagesText = (TextView) view.findViewById(ViewIds.value_text);
		this.pagesText.setText(Integer.toString(this.pages));

		return view;
	}

	@Override
	protected void onDialogClosed(boolean doSave) {
		super.onDialogClosed(doSave);
		if (!doSave) {
			this.pages = this.savedPages;
			return;
		}

		if (shouldPersist()) {
			persistInt(this.pages);
		}
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		this.pages = value + minPages;
		this.pagesText.setText(Integer.toString(this.pages));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
