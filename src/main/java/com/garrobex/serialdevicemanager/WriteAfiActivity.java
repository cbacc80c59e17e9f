/*
 * A screen where the user types an AFI value in hex and writes it to a device through the
 * DeviceHandler held by InstanceHolder. A spinner stays up until a local "write_afi_result"
 * broadcast arrives, and then a success or failure dialog replaces it. The receiver is registered
 * only between onResume and onPause. The typed text is saved to "SDM-prefs" in onDestroy and
 * loaded back in onCreate.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.ViewIds;
import app.MenuIds;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

public class WriteAfiActivity extends MainBroadcastActivity {
	/**
	 * Static, so every instance shares it. It is true between onCreate or onResume and onPause or
	 * onDestroy.
	 */
	private static boolean isResumed;
	EditText afiInput;

	ProgressDialog progressDialog;
	
	/**
	 * This starting value is replaced by the field's text on each Write click.
	 */
	String afiHex="91";
	byte afiByte=0;

	String deviceAddress="";
	
	private BroadcastReceiver resultReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("write_afi_result".equals(action)){

				String address=intent.getStringExtra("device_address");
				// A missing "writeresult" extra reads as 0, which showWriteResult reports as
				// success.
				int rslt=intent.getIntExtra("writeresult", 0);
				AppLog.LOG.logf("WriteAfiActivity.EVENT_WRITE_AFI_RESULT[%s]: %d\n",address,rslt);
				WriteAfiActivity.deliverWriteResult(WriteAfiActivity.this, rslt);
			}			
		}
	};	

	static void deliverWriteResult(WriteAfiActivity act, int rslt){
		act.showWriteResult(rslt);
	}
	
	private void showWriteResult(int result){
		// The spinner is dismissed before the result dialog appears.
		stopProgress();
		
		AppLog.LOG.logf("WriteAfiActivity.showWriteAFIResult: %d\n",result);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// Only 0 counts as success, and any other code reports failure.
		if(result==0){
			alertDialogBuilder.setMessage("Write AFI successful");
		}else{
			alertDialogBuilder.setMessage("Write AFI failed");
		}
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.show();
	}
	
	private void startProgress(String title,String message){
		// Any spinner already showing is dismissed first, so at most one is tracked in
		// progressDialog.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelling only dismisses the spinner. The write is not stopped, and a later result
        // still shows its dialog if the screen is resumed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				WriteAfiActivity.this.progressDialog.dismiss();
			}
		});
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		AppLog.LOG.logf("WriteAfiActivity.startProgress: Title:%s Message:%s\n",title,message);
		progressDialog.show();
	}

	private void stopProgress(){
		AppLog.LOG.log("WriteAfiActivity.stopProgress\n");
        if(progressDialog!=null && progressDialog.isShowing()) {
        	AppLog.LOG.log("WriteTagActivity.stopProgress. stopped\n");
        	progressDialog.dismiss();
        }
	}

	public void writeAfi(String deviceAddress,byte afi){
		DeviceHandler device=InstanceHolder.getInstance().getBluetoothSppHandler();
		if(device!=null){
			AppLog.LOG.logf("WriteAfiActivity.writeAfi: 0x%X\n",afi);
			startProgress("Write AFI", "Waiting...");
			// The outcome comes back later through the broadcast, not as a return value.
			device.writeAfi(deviceAddress, afi);
		}else{
			// With no handler, no spinner is started and no write is sent.
			showError("Internal SDM error");
		}
	}

	public void loadStoredAfi(){
		// An empty string is used when nothing has been stored.
		String afi=getApplicationContext().getSharedPreferences("SDM-prefs",Context.MODE_PRIVATE).getString("stored_afi", "");
		afiInput.setText(afi);
	}
	
	public void storeAfi(){
		SharedPreferences prefs=getApplicationContext().getSharedPreferences("SDM-prefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor e=prefs.edit();
		e.putString("stored_afi",afiInput.getText().toString());
		// commit writes synchronously before returning.
		e.commit();
	}
	
	/**
	 * Error dialog
	 */
	public void showError(String err){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(err);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,null);
        alertDialogBuilder.show();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.LOG.log("WriteAfiActivity\n");
		setContentView(MenuIds.menuO);
		
		afiInput=findViewById(ViewIds.viewH0);

		loadStoredAfi();
		
		Intent i=getIntent();
		deviceAddress=i.getStringExtra("connected_device_address");
		
		((Button)findViewById(ViewIds.viewE)).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				afiHex=afiInput.getText().toString();
				AppLog.LOG.logf("WriteAfiActivity.btnWriteAfi: %s\n",afiHex);

				try {
					// "0x" is prefixed so the text is read as hex. For example, "1F" gives 31, and
					// "1FF" gives 511, which the byte cast cuts to its low 8 bits, 0xFF (-1).
					// Empty or non-hex text throws, shows an error and sends nothing.
					int value=Integer.decode("0x"+afiHex);
					afiByte=(byte)value;
				} catch (NumberFormatException e) {
					AppLog.LOG.log("WriteAfiActivity NumberFormatException\n");
					showError("Error: Non-HEX chars in value");
					return;
				}
				
				writeAfi(deviceAddress, afiByte);
			}
		});
		
		// The caller sees RESULT_CANCELED, since nothing in this class sets another result.
		setResult(RESULT_CANCELED);
		isResumed=true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (progressDialog != null) {
        	progressDialog.dismiss();
        	progressDialog = null;
        }
        // Saving happens on destroy, so the last typed text is kept whether or not it was written.
        storeAfi();
        isResumed=false;
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed=false;
		// Results broadcast while paused are not delivered, so a spinner left open stays until the
		// user cancels it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed=true;
		IntentFilter rcvfilter=new IntentFilter("write_afi_result");
	    LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, rcvfilter);
	}
}
