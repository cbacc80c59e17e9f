package com.garrobex.serialdevicemanager;

import app.ViewIds;
import app.MenuIds;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference holding a delay in ms, stored as an int in steps of 100. Its summary shows the
 * persisted value.
 */
public class NF4DelaySeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Read from android:defaultValue, or 1000 if the attribute is absent. It is used whenever
	 * nothing has been persisted yet.
	 */
	private final int defaultValue;
	private int minValue;
	private int maxValue;
		
	// Current value
	private int currentValue;
	private int originalValue;
		
	
	
	public NF4DelaySeekBarPreference(Context context, AttributeSet attrs) 
	{ 
		super(context, attrs);
		
		// Get min, max, default values from the XML attributes
		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex","minValue", 0);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex","maxValue",5000);
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","defaultValue",1000);
	}
	

	public int getValue() 
	{ 
		return currentValue; 
	}
	

	/**
	 * The XML summary is used as a format string filled with the persisted value, so a literal
	 * percent sign must be written as %%.
	 */
	@Override
	public CharSequence getSummary() 
	{ 
	    // Format summary string to show the 'current' value
		return String.format(super.getSummary().toString(), getPersistedInt(defaultValue) ); 
	}
	

	public void setValue(int newValue) 
	{ 
		currentValue = newValue; 
	}
	

	@Override 
	protected View onCreateDialogView() 
	{ 
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		// Get current delay from preferences
		originalValue = currentValue = getPersistedInt(defaultValue);

		// Inflate the view and create the dialog interface
		View dialogView = inflater.inflate(MenuIds.nf4_delay_dialog, null); 

		// Get seekbar reference from XML layout and set its range (0..5000) and step (100)
		seekBar = (SeekBar) dialogView.findViewById(ViewIds.delay_seekbar);
		seekBar.setMax(5000);
		seekBar.setProgress(currentValue);
		seekBar.setKeyProgressIncrement(100);
		// The listener is attached only after setProgress, because onProgressChanged writes to
		// valueText, which is not yet assigned at this point.
		seekBar.setOnSeekBarChangeListener(this); 
		
		// Get TextView reference from XML layout and set the delay value and ms string
		valueText = (TextView) dialogView.findViewById(ViewIds.delay_value_text);


		
		valueText.setText(Integer.toString(currentValue) + " ms");


		// Return the view
		return dialogView; 
	} 
	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
	    
	    // If cancel or back-key pressed, nothing is persisted
		if (!positiveResult) 
		{
			currentValue = originalValue;
			return;
		}

		// Clicked on 'OK'
        if (shouldPersist())
        	persistInt(currentValue);

        // Notify activity about changes (to update summary)
        notifyChanged();
	}
	

    @Override		
    public void onProgressChanged(SeekBar seekBar, int newval, boolean fromUser)
    {
    	// Rounds down to a multiple of 100. For example, 1299 becomes 1200 and 99 becomes 0.
    	currentValue = (newval/100)*100;
    	valueText.setText(Integer.toString(currentValue) + " ms");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    	// not used - but required
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    	// not used - but required
    }

	private SeekBar seekBar;
	private TextView valueText;


	
	
}
