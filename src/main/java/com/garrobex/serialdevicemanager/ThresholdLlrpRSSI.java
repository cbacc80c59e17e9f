/*
 * Lets the user set an RSSI threshold for each of four antennas on one LLRP reader, switch each
 * antenna on or off, and see the tags whose readings pass. onCreate reads the reader address and
 * enum ordinals from the launching intent, loads the reader's ReaderInfo from LlrpManager and
 * registers tagReceiver. The spinner chooses currentAntenna, the seek bar edits that antenna's
 * threshold, and the antenna buttons toggle enablement; each change is sent to LlrpManager at
 * once. Tag broadcasts for this address update tagList, and refreshTagList prunes it against the
 * current settings before the list view redraws. onResume and onPause broadcast whether this
 * screen is open.
 */
package com.garrobex.serialdevicemanager;

import app.LayoutIds;
import app.LlrpManager;
import app.MainBroadcastActivity;
import app.MenuIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.SioDevice;
import app.device.config.DeviceRegistry;

import app.bluetooth.DeviceList;

import app.weldalia.LocationKind;
import app.weldalia.ReaderInfo;
import app.weldalia.ReaderType;
import app.weldalia.TagData;


import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThresholdLlrpRSSI extends MainBroadcastActivity
	implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener 
{
	ListView 		listView;
	SimpleAdapter 	rowAdapter;
	/**
	 * Holds one empty placeholder map per displayed tag, so the adapter's row count matches the
	 * kept tags while getView reads the real data from tagList.
	 */
	ArrayList 		tagRows;
	/**
	 * Spinner labels; a label's position in this array is the 0-based antenna index used for
	 * thresholds, antennaEnabled, rssiLabels and antennaButtons.
	 */
	String[] antennaNames = { "ANT #1", "ANT #2", "ANT #3", "ANT #4" };
	
    TextView[] rssiLabels;
    TextView[] antennaButtons;
	
	private SeekBar seekBar;
	/**
	 * Together with minRssi this maps seek bar progress 0..(maxRssi - minRssi) onto thresholds
	 * minRssi..maxRssi in dBm.
	 */
	private int maxRssi;
	private int minRssi;
	/**
	 * 0-based index of the antenna the seek bar edits, persisted under "current_antenna".
	 */
	int currentAntenna;
	
	String   address = "";
	int      antennaCount = 4;
	/**
	 * Tags whose last reading passed their antenna's threshold, looked up and removed by EPC.
	 */
	DeviceList tagList;

	ReaderType llrpType   = ReaderType.LLRP;	
	/**
	 * Per-antenna thresholds in dBm and enabled flags, indexed 0..3; these arrays are edited here
	 * and sent to the reader through LlrpManager.
	 */
	ReaderInfo llrpParams;
	LocationKind llrpMode = LocationKind.Direction;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(MenuIds.thresholdRssiActivity);
		
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);	

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
        IntentFilter filter = new IntentFilter("llrp_tag_data_event");
        LocalBroadcastManager.getInstance(this).registerReceiver(tagReceiver, filter);
        
        // The "llrptype" and "octanetype" extras carry enum ordinals; a missing extra gives 0,
        // which selects each enum's first constant.
        address = getIntent().getStringExtra("address");
        int rtype = getIntent().getIntExtra("llrptype", 0);
        llrpType = ReaderType.values()[rtype];
        rtype = getIntent().getIntExtra("octanetype",  0);
        llrpMode = LocationKind.values()[rtype];
        
        TextView dataFormatView = (TextView) findViewById(ViewIds.dataPostFormatText);
        // "\r" separates the label from the stored format, which defaults to "HEX" when none has
        // been chosen.
        dataFormatView.setText("Data post format\rValue: " + PreferenceManager.getDefaultSharedPreferences(this).getString("data_post_format_llrp_rssi", "HEX"));
        dataFormatView.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				openDataFormatDialog();
			}
		});

		AppLog.LOG.writeFormat("ThresholdRSSI.onCreate. Address: %s\n", address);
        setTitleFromTag(DeviceRegistry.getInstance().getDeviceByAddress(address));

		// Must run before llrpParams is read below; if LlrpManager has no config for this address,
		// a fresh ReaderInfo is built from the intent values.
		loadSettings();

		if (llrpParams == null) {
			AppLog.LOG.writeFormat("ThresholdRSSI.onCreate. mLlrpParams == null !!!!\n", address);
			llrpParams = new ReaderInfo(address, llrpType, llrpMode);
		}
		
		tagList = new DeviceList();
		
		// Both arrays are sized by antennaCount but filled from four fixed view ids, so
		// antennaCount has to stay four.
		rssiLabels = new TextView[antennaCount];
		rssiLabels[0] = (TextView) findViewById(ViewIds.thresholdAnt1);
		rssiLabels[1] = (TextView) findViewById(ViewIds.thresholdAnt2);
		rssiLabels[2] = (TextView) findViewById(ViewIds.thresholdAnt3);
		rssiLabels[3] = (TextView) findViewById(ViewIds.thresholdAnt4);

		antennaButtons = new TextView[antennaCount];
		antennaButtons[0] = (TextView) findViewById(ViewIds.enableAnt1);
		antennaButtons[1] = (TextView) findViewById(ViewIds.enableAnt2);
		antennaButtons[2] = (TextView) findViewById(ViewIds.enableAnt3);
		antennaButtons[3] = (TextView) findViewById(ViewIds.enableAnt4);
		
		antennaButtons[0].setOnClickListener(this);
		antennaButtons[1].setOnClickListener(this);
		antennaButtons[2].setOnClickListener(this);
		antennaButtons[3].setOnClickListener(this);
		
		// initial seekbar data
		maxRssi = 0;
		minRssi = -100;
		
		seekBar = (SeekBar) findViewById(ViewIds.thresholdSeekBar);
		// With maxRssi 0 and minRssi -100 the range is 100, so a threshold of -65 dBm gives
		// progress 35. The listener is attached only after setProgress, so this first position is
		// not sent to the reader.
		seekBar.setMax(maxRssi - minRssi);
		seekBar.setProgress(llrpParams.thresholds[currentAntenna] - minRssi);
		seekBar.setOnSeekBarChangeListener(this);

		tagRows = new ArrayList();
       			 
		String from[] = {"N", "EPC", "RSSI", "ANTENNA"};
		int to[] = {ViewIds.tagNumberText, ViewIds.tagEpcText, ViewIds.tagRssiText, ViewIds.tagAntennaText};
		// The from/to mapping is passed to SimpleAdapter, but TagRowAdapter.getView fills every
		// row itself from tagList.
		rowAdapter = new TagRowAdapter(this, tagRows, MenuIds.tagRow, from, to);
		listView = (ListView)findViewById(ViewIds.tagListView);
		listView.setAdapter(rowAdapter);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, antennaNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 
		final Spinner sItems = (Spinner) findViewById(ViewIds.antennaSpinner);
		sItems.setAdapter(adapter);
		sItems.setPrompt("Antenna");
		sItems.setSelection(currentAntenna);
		
		sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) 
			{
				// Only the selected antenna's label is shown in green; the other three are reset
				// to black.
				currentAntenna = arg2;
				
				rssiLabels[0].setTextColor(Color.BLACK);
				rssiLabels[1].setTextColor(Color.BLACK);
				rssiLabels[2].setTextColor(Color.BLACK);
				rssiLabels[3].setTextColor(Color.BLACK);
				rssiLabels[currentAntenna].setTextColor(Color.GREEN);
				rssiLabels[currentAntenna].setText(String.format("%d dBm", llrpParams.thresholds[currentAntenna]));
				
				// If the progress changes, this triggers onProgressChanged, which stores the same
				// threshold again and resends it to the reader.
				getSeekBar().setProgress(llrpParams.thresholds[currentAntenna] - getMinRssi());
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void onNothingSelected(AdapterView arg0) 
			{
				
			}});
		
		// Shows each antenna's loaded threshold, and colours its button green when enabled and
		// white when disabled.
		for (int i=0; i<antennaCount; i++)
		{
			rssiLabels[i].setText(String.format("%d dBm", llrpParams.thresholds[i]));
			
			if (llrpParams.antennaEnabled[i]) {
	        	antennaButtons[i].setBackgroundColor(Color.GREEN);
			}
	        else {
	        	antennaButtons[i].setBackgroundColor(Color.WHITE);
	        }
		}
	}

	private int getMinRssi() {
		return minRssi;
	}

	private SeekBar getSeekBar() {
		return seekBar;
	}

    /**
     * The title is the device name in green, followed by its connection state in brackets. A null
     * device, for an address the registry does not hold, leaves the title unchanged.
     */
    private void setTitleFromTag(SioDevice device)
    {
        if (device == null)
        {
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        final String tagName = String.format("%s", device.getName());
        Spannable name = new SpannableString(tagName);
        name.setSpan(
        	new ForegroundColorSpan(Color.GREEN), 
        	0, 
        	name.length(), 
        	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE 
        );
         
        String connectionStatus = String.format(
        		"[%s]", 
        		SioDevice.getStateName(device.getState()));
        
        Spannable status = new SpannableStringBuilder(connectionStatus);
        status.setSpan(
        	new AbsoluteSizeSpan(8), 
        	0, 
        	status.length(), 
        	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        actionBar.setTitle(TextUtils.concat(name, " ", status));
    }
	
	/**
	 * antennaId is 1-based; callers pass the array index plus one.
	 */
	void setAntennaThreshold(int antennaId, int value)
	{
		LlrpManager.peekInstance().setThresholdRssi(
			address, 
			antennaId, 
			value);
	}
	
	/**
	 * antennaId is 1-based, as in setAntennaThreshold.
	 */
	void setAntennaEnabled(int antennaId, boolean enabled)
	{
		LlrpManager.peekInstance().enableAntenna(
			address, 
			antennaId, 
			enabled);
	}
	
	public void loadSettings()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to the first antenna when nothing has been saved yet.
        currentAntenna = preferences.getInt("current_antenna", 0);
        llrpParams = LlrpManager.peekInstance().getReaderConfig(address);
	}
	
	public void saveSettings()
	{
		SharedPreferences preferences 				= PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor preferencesEditor 	= preferences.edit();
        preferencesEditor.putInt("current_antenna", currentAntenna);
        // commit writes synchronously, so the antenna choice is stored before LlrpManager saves
        // the reader parameters.
        preferencesEditor.commit();
        
		LlrpManager.peekInstance().saveParams();
	}
	
   @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        
        AppLog.LOG.write("ThresholdRSSI.onBackPressed\n");

        saveSettings();
        
        if (tagReceiver != null) 
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tagReceiver);
            // Setting the field to null marks the receiver as unregistered for the null checks
            // here and in onOptionsItemSelected.
            tagReceiver = null;
        }
        finish();
    }
   
	@Override
	public void onClick(View v) {
		int index = -1;
		
		try {
			// The button's view tag must be a string that Integer.decode accepts, naming a 0-based
			// antenna index; a non-numeric tag leaves index at -1 and the click does nothing.
			index = Integer.decode((String)v.getTag());
		}
		catch (NumberFormatException ex) {

		}
		
		if (index >= 0) 
		{
			llrpParams.antennaEnabled[index] = !llrpParams.antennaEnabled[index];
			
			if (llrpParams.antennaEnabled[index]) {
	        	antennaButtons[index].setBackgroundColor(Color.GREEN);
			}
	        else {
	        	antennaButtons[index].setBackgroundColor(Color.WHITE);
	        }
			
            // After toggling, the reader gets the 1-based antenna id, and the refresh drops tags
            // read on an antenna that is now disabled.
            setAntennaEnabled(index + 1, llrpParams.antennaEnabled[index]);
			
			refreshTagList();
		}
	}
	
	@Override
    public void onDestroy() 
    {
		AppLog.LOG.write("ThresholdRSSI.onDestroy\n");
        saveSettings();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tagReceiver);
        super.onDestroy();
    }
	
	@Override
	protected void onPause()
	{
	    AppLog.LOG.write("ThresholdRSSI.onPause\n");
	    super.onPause();
	    // Tells listeners that this screen no longer takes tag data for this address; onResume
	    // sends the same broadcast with true.
	    Intent intent = new Intent("ability_to_receive_llrp_data");
	    intent.putExtra("is_opened", false);
	    intent.putExtra("address", address);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
	    // Example: progress 40 with minRssi -100 stores -60 dBm. The fromUser flag is ignored, so
	    // every progress change is sent to the reader at once; saving and pruning wait for
	    // onStopTrackingTouch.
	    llrpParams.thresholds[currentAntenna] = progress + minRssi;
	    rssiLabels[currentAntenna].setText(String.format("%d dBm", llrpParams.thresholds[currentAntenna]));	    
	    setAntennaThreshold(currentAntenna + 1, llrpParams.thresholds[currentAntenna]);
	}
	
	@Override
	protected void onResume()
	{
		AppLog.LOG.write("ThresholdRSSI.onResume\n");
		super.onResume();
		Intent intent = new Intent("ability_to_receive_llrp_data");
		intent.putExtra("is_opened", true);
		intent.putExtra("address", address);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// The Up arrow does the same saving and receiver cleanup as the back button.
			case android.R.id.home:
			{
			    saveSettings();

				if (tagReceiver != null) 
				{
		            LocalBroadcastManager.getInstance(this).unregisterReceiver(tagReceiver);
		            tagReceiver = null;
				}
				finish();
				
		        return true;
			}

			default: break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{	    
	    // Once a drag ends, the new threshold is persisted and tags now below it are pruned.
	    saveSettings();
	    refreshTagList();
	}
	
	private BroadcastReceiver tagReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // Handles only tag events for this screen's reader address.
            if ("llrp_tag_data_event".equals(action) && 
            	intent.getStringExtra("address").equals(address))
            {
            	String epc = intent.getStringExtra("epc");
            	int rssi = (int)intent.getIntExtra("rssi", 0);
            	// The antenna extra is 1-based; a missing extra gives -1, which the range check
            	// rejects.
            	int antennaIndex = (int)intent.getIntExtra("antenna", 0) - 1;
            	
            	if (antennaIndex >= 0 && antennaIndex < 4) // max allowable antenna count
            	{
	            	if (llrpParams.antennaEnabled[antennaIndex]) 
	            	{
	                	TagData tag = (TagData)tagList.get(epc); // (EPC)
	                	
	                	if (tag != null) // found in the list
	                	{
	                		// Example with a threshold of -60: a reading of -55 replaces the
	                		// stored tag data, while a reading of -60 or lower removes the tag,
	                		// because the test is strictly greater than.
	                		if (rssi > llrpParams.thresholds[antennaIndex]) {
	                			TagData tagData = new TagData("", epc, "", antennaIndex, rssi);
	                			tagList.replaceDevice(epc, tagData); // just update the data                			
	                		}
	                		else {
	                			tagList.removeByAddress(epc);
	                		}
	                	}
	                	else // not found in the list
	                	{
	                		// A tag that is not yet listed is added only if its reading is above
	                		// the threshold; otherwise it is ignored.
	                		if (rssi > llrpParams.thresholds[antennaIndex]) {
	                			TagData tagData = new TagData("", epc, "", antennaIndex, rssi);
	                			tagList.add(tagData);
	                		}
	                	}
	                	
	                	// log
	                	AppLog.LOG.writeFormat("ThresholdRSSI.Message(size:%d) tag:%s rssi:%d[%d] antenna:%d\n",
	                		tagList.size(),
	                		epc,
	                		rssi,
	                		llrpParams.thresholds[antennaIndex],
	                		antennaIndex
	                		);	                	
	                	
	                	// refresh list UI
	                	updateTagList();
	            	}
            	}
            }
         }
	};
	
	/**
	 * Delegates to refreshTagList, so tag events and setting changes rebuild the rows the same
	 * way.
	 */
	private void updateTagList()
	{
		refreshTagList();
	}
	
	private void refreshTagList()
	{
        int size = tagList.size();
        tagRows.clear();
        if (size > 0) 
		{
			
			// Walks from the last index down, so removing an entry does not move the entries still
			// to be checked.
			for (int i=size - 1; i > -1; i--)
			{
				final TagData tagData = (TagData) tagList.get(i);
				
				// Here a reading equal to the threshold survives; a tag is dropped only if its
				// reading is below the threshold or its antenna is disabled.
				if (tagData.rssi < llrpParams.thresholds[tagData.antenna] ||
					!llrpParams.antennaEnabled[tagData.antenna])
	            {
	                tagList.removeByAddress(tagData.epc);
	            }
				else
				{
					Map<String, Object> items = new HashMap<String, Object>();
					tagRows.add(items);
				}
			}
			
		}
		// Redraws the list; each row is bound by position to tagList in getView.
		rowAdapter.notifyDataSetChanged();
	}
	
	private class TagRowAdapter extends SimpleAdapter 
	{
		public TagRowAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) 
		{
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A new row view is inflated only when there is no recycled view, and the holder
				// in its tag caches the four TextViews for reuse.
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(MenuIds.tagRow, parent, false);
				
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.setIndexView((TextView) v.findViewById(ViewIds.tagNumberText));
				viewHolder.setEpcView((TextView) v.findViewById(ViewIds.tagEpcText));
				viewHolder.setRssiView((TextView) v.findViewById(ViewIds.tagRssiText));
				viewHolder.setAntennaView((TextView) v.findViewById(ViewIds.tagAntennaText));
				v.setTag(viewHolder);
			}
			
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			
			// Leaves a recycled row's old text in place when tagList has no entry to bind.
			if (tagList != null && (tagList.size() > 0) && (position <= tagList.size())) 
			{
                TagData tagData = (TagData) tagList.get(position);
                if (tagData != null) 
                {	
                	// The row number and the antenna are both shown 1-based.
                	viewHolder.getIndexView().setText(String.format("%d", position + 1));
                	viewHolder.getEpcView().setText(String.format("%s", tagData.epc));
                	viewHolder.getRssiView().setText(String.format("%d", tagData.rssi));
                	viewHolder.getAntennaView().setText(String.format("%d", tagData.antenna + 1));
                }
			}
			return v;
		}
	}

	
	/**
	 * Caches the four TextViews of one tag row, so getView does not look them up again on each
	 * bind.
	 */
	static class ViewHolder 
	{
        private TextView indexView;
        private TextView epcView;
        private TextView rssiView;
        private TextView antennaView;
			
        TextView getIndexView() {
            return indexView;
        }

        TextView getEpcView() {
            return epcView;
        }

        TextView getRssiView() {
            return rssiView;
        }

        TextView getAntennaView() {
                return antennaView;
        }

        void setIndexView(TextView indexView) {
			this.indexView = indexView;
		}

		void setEpcView(TextView epcView) {
			this.epcView = epcView;
		}

		void setRssiView(TextView rssiView) {
			this.rssiView = rssiView;
		}

		void setAntennaView(TextView antennaView) {
			this.antennaView = antennaView;
		}
	}

	private void openDataFormatDialog() 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String      value = preferences.getString("data_post_format_llrp_rssi", "HEX");
		final String[] values = getResources().getStringArray(LayoutIds.dataPostFormats);
		// indexOf returns -1 when the stored format is not among the choices, and the dialog then
		// opens with nothing checked.
		int selectedItem = Arrays.asList(values).indexOf(value);
		
		// No item listener is set, so the choice is read from the list's checked position only
		// when OK is pressed.
		new AlertDialog.Builder(this)
			.setSingleChoiceItems(values, selectedItem, null)
			.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						final int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						// The checked position is -1 when nothing was chosen, and the stored
						// format then stays as it is.
						if (selectedPosition < 0) {
							return;
						}
						final String format = values[selectedPosition];
						// apply saves asynchronously, and the label is updated to the new format
						// straight away.
						PreferenceManager.getDefaultSharedPreferences(ThresholdLlrpRSSI.this).edit().putString("data_post_format_llrp_rssi", format).apply();
						((TextView) ThresholdLlrpRSSI.this.findViewById(ViewIds.dataPostFormatText)).setText("Data post format\rValue: " + format);
					}
				}
			).show();
	}
}
