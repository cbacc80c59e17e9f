/*
 * Lets the user enter text, typed or filled in from a scan broadcast, and turns it into an NDEF
 * text record inside a TLV message. The bytes are returned to the caller as the activity result.
 * While resumed, it listens for "scan_data_event" local broadcasts. On
 * "clone_id_ability_to_receive_scan_event" it announces, for the device address from its start
 * intent, whether it can take scans: true on resume and false on pause. Confirm builds the message
 * and, on success, stores it as the result and finishes.
 */
package com.garrobex.serialdevicemanager.ndef;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.device.config.AppLog;

import app.bluetooth.ToastUtil;

import ndef.NdefMessageCreator;
import ndef.NdefRecordCreator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class CloneIDNDEFActivity extends MainBroadcastActivity {

	EditText dataInput;
	Button confirmButton;
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	String deviceAddress;

	/**
	 * On success the result is set before finish, so the caller receives it. On failure the
	 * activity stays open for another try. An empty field also yields null, so that case shows
	 * both the prompt toast from buildNdefMessage and the failure toast here.
	 */
	private void onConfirmClicked(View v)
	{
		byte[] data = buildNdefMessage();
		if( data != null )
		{
			putDataToIntent(data, 0);
			finish();	
		}
		else
		{
			AppLog.LOG.print( "CloneIDNDEFActivity Can't create NDEF message2\n" );
			ToastUtil.show(this, getResources().getString(StringIds.ndefCreateFailed), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Puts the bytes under "ndefData" and the start position under "offset"; the only caller
	 * passes 0. It sets the result but leaves finishing to the caller.
	 */
	private void putDataToIntent( byte[] data, int offset )
	{
		AppLog.LOG.printf( "CloneIDNDEFActivity putDataToIntent %s\n", data );
		AppLog.LOG.printBytes( data );

		Intent result = new Intent();
		result.putExtra( "ndefData", data );
		result.putExtra( "offset", offset );
		setResult( Activity.RESULT_OK, result );
	}

	/**
	 * Returns null after a toast when the field is empty, and null after logging when creating the
	 * record or the TLV message throws. The text is encoded as UTF-8, and the last record argument
	 * is passed as null.
	 */
	public byte[] buildNdefMessage() {

		if( dataInput != null && dataInput.getText().toString().length() > 0 )
		{			
			try
			{
				NdefRecord rec = NdefRecordCreator.createRecord( this, 
						NdefRecordCreator.RecordType.TextRecord, dataInput.getText().toString().getBytes( StandardCharsets.UTF_8 ), 
						null ); 

				byte[] data = NdefMessageCreator.createTlvMessage( rec.toByteArray() );

				return data;
			}
			catch( UnsupportedEncodingException ex )
			{
				AppLog.LOG.printf( "CloneIDNDEFActivity Unsupported character set %s\n", ex.toString() );
				return null;
			}
			catch( Exception ex )
			{
				AppLog.LOG.printf( "CloneIDNDEFActivity Exception %s\n", ex.toString() );
				return null;
			}
		}
		else
		{
			ToastUtil.show(this, "Please fill text field", Toast.LENGTH_LONG);
		}
		return null;
	}

	/**
	 * Each scan replaces the whole field with the "scan_data" extra; nothing is appended.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String data = intent.getStringExtra("scan_data");

			dataInput.setText(data);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(MenuIds.activityCloneIdNdef);

		// The width fills the screen and the height wraps the content.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


		Intent intent = getIntent();
		// Used only as the "address" extra of the scan-ability broadcasts.
		deviceAddress = intent.getStringExtra("connected_device_address");
		AppLog.LOG.printf( "CloneIDNDEFActivity m_strConnectedDevice %s\n", deviceAddress);

		dataInput = (EditText) findViewById(ViewIds.ndefTextInput);

		confirmButton = (Button) findViewById(ViewIds.cloneNdefButton);
		confirmButton.setOnClickListener(v -> {onConfirmClicked(v);});
	}

	@Override
	protected void onPause() {
		// Unregistering comes first, so scan data stops reaching the activity once it reports that
		// it cannot receive.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
		Intent intent = new Intent("clone_id_ability_to_receive_scan_event");
		intent.putExtra( "is_clone_ndef_receive", false );
		intent.putExtra("address", deviceAddress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The receiver is registered before the announcement is sent, so scans sent in reply have
		// somewhere to land.
		LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_data_event"));
		Intent intent = new Intent("clone_id_ability_to_receive_scan_event");
		intent.putExtra( "is_clone_ndef_receive", true );
		intent.putExtra("address", deviceAddress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		super.onResume();
	}
}
