/*
 * Shows the Bluetooth devices bonded to the phone as a multiple-choice list and removes the bond
 * of each checked device. Rows can be checked by hand, all at once, or in groups whose labels
 * start with given prefixes, and every change refreshes the Unpair button's count. onCreate wires
 * the views, then gets the adapter, loads the list and sets the button, in that order. Unpairing
 * walks bondedDevices again and takes its position in the set to be its list position, checking
 * the name before acting. After an unpair, the list is rebuilt from the adapter 1500 ms later.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.ViewIds;
import app.MenuIds;

import app.device.config.AppLog;

import app.bluetooth.BluetoothPermissions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.Set;

public class UnpairActivity extends MainBroadcastActivity {

	// Button to cancel activity entirely
	Button cancelButton;
	// Button to unpair selected devices
	Button unpairButton;
	
	// quick select buttons
	CheckBox selectAllCheckBox;
	CheckBox selectScanfobCheckBox;
	CheckBox selectIdChampCheckBox;
	CheckBox selectDb9CheckBox;
	
	// set of devices paired to phone
	Set bondedDevices;
	// flag if everything is selected for unpair
	boolean allSelected=false;

	// String array of paired devices for display in ListView
	String[] deviceLabels;
	// flags for each list item on if they are selected
	boolean[] selected;

	// Bluetooth adapter obj.
	private BluetoothAdapter bluetoothAdapter = null;

	// ListView to display and select paired devices
	AbsListView deviceList;
	// adapter to load ListView
	ArrayAdapter deviceAdapter = null;

	/**
	 * Initialize the BluetoothAdapter 
	 */
	private void initBluetoothAdapter(){
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is kept in a field, and loadPairedDevices does nothing while it is null.
		bluetoothAdapter = bluetoothManager.getAdapter();
	}
		
	/**
	 * Update the number of selected devices size on the Unpair button
	 * and enable if positive number
	 */
	void updateUnpairButton(){
		// The count comes from the ListView's own check state, so it reflects hand clicks and
		// quick-select changes alike; for example, three checked rows give "Unpair (3)" and zero
		// rows disable the button.
		int itemCount=deviceList.getCheckedItemCount();
		if(itemCount > 0){
			unpairButton.setEnabled(true);
			unpairButton.setText(String.format("Unpair (%d)",itemCount));
		}else{
			unpairButton.setEnabled(false);
			unpairButton.setText("Unpair");
		}
	}
	
	/**
	 * Loads the ListView with the paired devices
	 */
	void loadPairedDevices(){
		// Without an adapter or connect permission, bondedDevices and the list keep whatever they
		// held before.
		if(bluetoothAdapter != null && BluetoothPermissions.hasConnectPermission(this)){
			bondedDevices=bluetoothAdapter.getBondedDevices();

			int bdcount=bondedDevices.size();

			deviceLabels=new String[bdcount];
			selected=new boolean[bdcount];

			int arrayIndex=0;
			
			for (Object object : bondedDevices) {
				BluetoothDevice bd = (BluetoothDevice) object;
				selected[arrayIndex]=true;
				// The label is the device name alone, so a device with no name shows as "null" and
				// two devices can share one label.
				deviceLabels[arrayIndex++]=String.format("%s",bd.getName());
			}

			AppLog.LOG.logf("loadPairedDevices: %d",bdcount);
			
			// The labels array backs the adapter, so row i is the i-th device in the order the set
			// was iterated here.
			deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, deviceLabels);
			deviceList.setAdapter(deviceAdapter);
		}
	}
	
	/**
	 * Unpairs the selected devices in the list
	 */
	void unpairSelectedDevices(){
		int arrayIndx=0;
		BluetoothDevice bd;

		// Positions that were never checked read as false.
		SparseBooleanArray checked = deviceList.getCheckedItemPositions();

		// arrayIndx advances once per device, checked or not, to stay in step with list positions.
		for (Object object : bondedDevices) {
			if(checked.get(arrayIndx)){
				try {
					bd = (BluetoothDevice) object;
					String what=(deviceList.getItemAtPosition(arrayIndx).toString());
					// The name compare is a guard in case the set order differs from the list. On
					// a mismatch the device is skipped without any message.
					if(String.format("%s",bd.getName()).equals(what)){
						AppLog.LOG.logf("UNPAIR devices: %s[%s]\n", bd.getName(), bd.getAddress());
						// removeBond is found by reflection with no parameters. Any exception is
						// logged, and the loop goes on to the next device.
						Method m = bd.getClass().getMethod("removeBond", (Class[]) null);
						m.invoke(bd, (Object[]) null);
					}
				} catch (Exception e) {
					AppLog.LOG.logf("UNPAIR devices failed: %s\n",e.getMessage());
				}
			}
			++arrayIndx;
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MenuIds.menuf);

		cancelButton=findViewById(ViewIds.viewD);
		unpairButton=findViewById(ViewIds.viewC);
		selectAllCheckBox=findViewById(ViewIds.viewi0);
		selectScanfobCheckBox=findViewById(ViewIds.viewm0);
		selectIdChampCheckBox=findViewById(ViewIds.viewl0);
		selectDb9CheckBox=findViewById(ViewIds.viewj0);
		
		deviceList = (ListView) findViewById(ViewIds.viewm1);
		// The ListView toggles the row's check itself; this only refreshes the button.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, final View v, int pos, long id) {
				updateUnpairButton();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		unpairButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				unpairSelectedDevices();
				// Disabling the button blocks repeat clicks. The delayed run, on the UI thread
				// that created the Handler, reloads the list and lets updateUnpairButton enable
				// the button again if rows are still checked.
				unpairButton.setEnabled(false);
				// reload the paired devices after a short delay
				new Handler().postDelayed(new Runnable(){
					public void run(){
						loadPairedDevices();
						updateUnpairButton();
					}
				}, 1500);
			}
		});

		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The flag flips on each click and is applied to every row, so the first click
				// checks all rows and the second unchecks them.
				allSelected = !allSelected;
				int itemCount = deviceList.getCount();
				for(int i=0;i<itemCount;++i){
					deviceList.setItemChecked(i, allSelected);
				}
				updateUnpairButton();
			}
		});

		selectScanfobCheckBox.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				int itemCount=deviceList.getCount();
				for(int i=0;i<itemCount;++i){
					// The prefix match is case-sensitive. Only matching rows take the checkbox's
					// new state, and the other rows keep theirs.
					if(deviceList.getItemAtPosition(i).toString().startsWith("Scanfob")
					 ||deviceList.getItemAtPosition(i).toString().startsWith("OPN")
					 ||deviceList.getItemAtPosition(i).toString().startsWith("SUH")
					 ||deviceList.getItemAtPosition(i).toString().startsWith("SNF")){
						deviceList.setItemChecked(i, selectScanfobCheckBox.isChecked());
					}
				}
				updateUnpairButton();
			}
		});

		selectIdChampCheckBox.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				int itemCount=deviceList.getCount();
				for(int i=0;i<itemCount;++i){
					if(deviceList.getItemAtPosition(i).toString().startsWith("idChamp")){
						deviceList.setItemChecked(i, selectIdChampCheckBox.isChecked());
					}
				}
				updateUnpairButton();
			}
		});

		selectDb9CheckBox.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				int itemCount=deviceList.getCount();
				for(int i=0;i<itemCount;++i){
					if(deviceList.getItemAtPosition(i).toString().startsWith("DB9")
					 ||deviceList.getItemAtPosition(i).toString().startsWith("BlueSnap")){
						deviceList.setItemChecked(i, selectDb9CheckBox.isChecked());
					}
				}
				updateUnpairButton();
			}
		});
		
		// This runs after the listeners are set, so the button already shows the right state for
		// the first list.
		initBluetoothAdapter();
		loadPairedDevices();
		updateUnpairButton();
	}
}
