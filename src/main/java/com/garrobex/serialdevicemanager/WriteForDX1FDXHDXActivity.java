/*
 * A form that collects country code, national ID, bit status and data block, checks their lengths
 * and, only for device type 32, returns them to the caller as one underscore-joined string with
 * RESULT_OK. Every check that fails shows a toast and keeps the screen open, except a wrong device
 * type, which returns without a message. All five fields, including transponder type (not part of
 * the message), are saved to default preferences on destroy and restored on create.
 * CallbacksSender is sent (4,1) on create and (4,0) on destroy.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.ViewIds;
import app.MenuIds;
import app.StringIds;

import app.device.config.AppLog;
import app.device.config.CallbacksSender;

import app.bluetooth.ToastUtil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class WriteForDX1FDXHDXActivity extends MainBroadcastActivity {
	private static boolean isResumed;
	EditText countryCodeField;
	EditText nationalIdField;
	EditText bitStatusField;
	EditText dataBlockField;
	EditText transponderTypeField;

	ProgressDialog progressDialog;
	int deviceType=0;
	
	int selectedIndex=-1;
	
	String deviceAddress;
	String deviceName;

	private void validateAndReturn(View v){
		String country_code=countryCodeField.getText().toString();
		String national_id=nationalIdField.getText().toString();
		String bit_status=bitStatusField.getText().toString();
		String data_block=dataBlockField.getText().toString();
        		
		Intent i = new Intent();
		
		// All three required fields must be non-empty first; the data block is checked on its own
		// below.
		if(country_code.length()>0 && national_id.length()>0 && bit_status.length()>0){
			// COUNTRY CODE MUST BE 3 CHARS
			if(country_code.length()!=3){
				// Lengths count characters only; their content is not checked.
				ToastUtil.show(getApplicationContext(), StringIds.stringk0, 1);
				return;
			}
			// NATIONAL ID MUST BE 12 CHARS
			if(national_id.length()!=12){
				ToastUtil.show(getApplicationContext(), StringIds.stringi0, 1);
				return;
			}
			// BIT STATUS MUST BE 1 CHAR
			if(bit_status.length()!=1){
				ToastUtil.show(getApplicationContext(), "Must enter bit status", Toast.LENGTH_LONG);
				return;
			}
			// data block must be 6 chars
			if(data_block != null && data_block.length() != 6){
				// An empty data block fails here, since its length is 0 and not 6.
				ToastUtil.show(getApplicationContext(), "Data block not 6 chars", Toast.LENGTH_LONG);
				return;
			}
			// Any other type, including the default 0 when the intent lacks the extra, leaves
			// without a toast or a result.
			if(deviceType==32){
				AppLog.LOG.log("SCANNER_IDCHAMP_DX1 do send write tag\n");
			}else{
				return;
			}

			// message = country_national_bitstatus_datablock_1
			String data=country_code+"_"+national_id+"_"+bit_status+"_"+(data_block!=null?data_block+"_":"")+"1";
			i.putExtra("com.garrobex.serialdevicemanager.bt_message_data",data);
			// Only this path replaces the RESULT_CANCELED set in onCreate.
			setResult(RESULT_OK,i);
			finish();
		}else{
			ToastUtil.show(getApplicationContext(), "Error: field(s) empty", Toast.LENGTH_LONG);
		}
	}

	public void loadSavedFields(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// These defaults fill the fields until something has been saved.
		countryCodeField.setText(prefs.getString("edtCountryCode", "999"));
		nationalIdField.setText(prefs.getString("edtNationalID", ""));
		bitStatusField.setText(prefs.getString("edtNBitStatus", "1"));
		dataBlockField.setText(prefs.getString("edtDataBlock", "000000"));
		transponderTypeField.setText(prefs.getString("edtTransponderType", "0"));
	}
	
	public void saveFields(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e=prefs.edit();
		e.putString("edtCountryCode", countryCodeField.getText().toString());
		e.putString("edtNationalID", nationalIdField.getText().toString());
		e.putString("edtNBitStatus", bitStatusField.getText().toString());		
		e.putString("edtDataBlock", dataBlockField.getText().toString());		
		e.putString("edtTransponderType", transponderTypeField.getText().toString());
		e.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.LOG.log("WriteTagActivity\n");
		setContentView(MenuIds.menuR);
		
		countryCodeField=findViewById(ViewIds.viewJ0);
		nationalIdField=findViewById(ViewIds.viewM0);
		bitStatusField=findViewById(ViewIds.viewL0);
		dataBlockField=findViewById(ViewIds.viewK0);
		transponderTypeField=findViewById(ViewIds.viewO0);
		
		loadSavedFields();
		
		Intent i=getIntent();
		deviceAddress=i.getStringExtra("connected_device_address");
		deviceName=i.getStringExtra("connected_device_name");
        // The type decides in validateAndReturn whether a result is ever returned.
        deviceType=i.getIntExtra("connected_device_type", 0);
		
		((Button)findViewById(ViewIds.viewI)).setOnClickListener(v -> validateAndReturn(v));
		
		// Leaving any other way than a valid submit returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		isResumed=true;
        // This (4,1) is paired with the (4,0) sent in onDestroy.
        CallbacksSender.getInstance().sendShowActivity(4,1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        
		// Fields are saved on every destroy, so edits persist whether or not they were submitted.
		saveFields();

        if (progressDialog != null) {
        	progressDialog.dismiss();
        	progressDialog = null;
        }
		isResumed=false;
        CallbacksSender.getInstance().sendShowActivity(4,0);
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed=false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed=true;
	}
}
