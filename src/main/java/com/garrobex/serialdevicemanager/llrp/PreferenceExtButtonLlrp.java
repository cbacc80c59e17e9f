/*
 * A preference that shows its summary on a button in its bound layout. Text set before binding is
 * stored and applied when the view binds, and text set later goes straight to the button.
 */
package com.garrobex.serialdevicemanager.llrp;

import app.ViewIds;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PreferenceExtButtonLlrp extends Preference {

	Button summaryView = null;
	String summary = "";

	public PreferenceExtButtonLlrp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The button is updated at once only if a view has already been bound; otherwise the next bind
	 * applies the text.
	 */
	public void setSummaryText(String summary) {
		this.summary = summary;
		if (summaryView != null) {
			summaryView.setText(summary);
		}
	}

	@Override 
	protected void onBindView(View view) {
		super.onBindView(view);
		summaryView = (Button) view.findViewById(ViewIds.preferenceButton); 
		// An empty stored summary leaves the layout's own button text in place.
		if (summary.length() > 0) {
			summaryView.setText(summary);
		}
	}
}
