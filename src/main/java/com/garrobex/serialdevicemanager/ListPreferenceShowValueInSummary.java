package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ListPreferenceShowValueInSummary extends ListPreference {	

	public ListPreferenceShowValueInSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupSummaryUpdates();
	}
	
	public ListPreferenceShowValueInSummary(Context context) {
		super(context);
		
		setupSummaryUpdates();
	}
	
	
	private void setupSummaryUpdates() {
		
		// Runs before the new value is stored, so the summary takes the new value's entry.
		// Returning true lets the new value be stored. A later setOnPreferenceChangeListener call
		// replaces this listener.
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				preference.setSummary(getEntries()[findIndexOfValue((String) newValue)]);
				
				return true;
			}
		});
	}
	
	@Override
	public CharSequence getTitle() {
		
		return super.getTitle();
	}
	
	// let long titles wrap over several lines
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	    TextView title = (TextView) view.findViewById(android.R.id.title);
	    // The title view may be missing from the bound layout.
	    if (title!=null) {
	      title.setSingleLine(false);
	    }
	}
}
