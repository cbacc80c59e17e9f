/*
 * Builds an XML-RPC methodCall request for registering, generating a key or approving a device ID,
 * and shows a spinner dialog while a worker thread does it. onCreate reads the stored credentials
 * and the intent extras into fields. Showing dialog 7001 then starts the worker, which picks the
 * request body from the method field, passes it to handleResult and finishes the activity. Every
 * request embeds the registration ID formatted as four dash-separated groups.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.StringIds;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;

import ndef.Base642;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

public class RegisterViaWebActivity extends MainBroadcastActivity {
	ProgressDialog progressDialog = null;
	ProgressThread progressThread = null;
	String username = "";
	String password = "";
	String scannerSerial = "";
	String orderId = "";
	String method = "";
	String extraValue = "";
	String deviceName = "";
	String keygenKey = "YOUR_KEYGEN_KEY";
	String keySuccessMessage = "Key successfully generated: ";
	String licenseKeyPrefix = "Your license key is ";
	String deviceInUseMessage = "in use on device ID";
	String appName = "";
	
  	private Handler messageHandler = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {
  			super.handleMessage(msg);
  	  	}	
 	};

 	/**
 	 * Receives the built request text on the worker thread; it returns false in this class.
 	 */
 	protected boolean handleResult(String result) {
 		return false;
 	}
 	
	/**
	 * Parameters in order: protocol version 1.0, order ID, formatted device ID and the caller's
	 * data, each as an XML-RPC string.
	 */
	private String buildApproveRequest(String data) {
		String deviceId = InstanceHolder.getInstance().getRegistrationId();
		String deviceIdString = "";
		// The registration ID must have at least 16 characters; the same four-group formatting
		// appears in each builder.
		deviceIdString += deviceId.substring(0, 4);
		for (int i = 1; i < 4; ++i) {
			deviceIdString += "-" + deviceId.substring(i * 4, (i + 1) * 4);
		}
	
		StringBuffer request = new StringBuffer();
		
		try {
			request.append(
			  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			  "<methodCall>\n" +
			  "<methodName>approve.deviceid</methodName>\n" +
			  "<params>\n" +
			  "<param><value><string>1.0</string></value></param>\n" +
			  "<param><value><string>" + orderId + "</string></value></param>\n"+
			  "<param><value><string>" + deviceIdString + "</string></value></param>\n"+	
			  "<param><value><string>" + data + "</string></value></param>\n"+	
			  "</params>\n" +
			  "</methodCall>\n");
		} catch (Exception e) {
			Log.e("SDM","CIH IO Exception prior to upload");
		}
		return request.toString();
	}

	private String buildKeygenRequest(String data) {
		String deviceId = InstanceHolder.getInstance().getRegistrationId();
		String deviceIdString = "";
		deviceIdString += deviceId.substring(0, 4);
		for (int i = 1; i < 4; ++i) {
			deviceIdString += "-" + deviceId.substring(i * 4, (i + 1) * 4);
		}
		
		// The second parameter is the scanner serial, or the formatted device ID when no serial
		// was given.
		String newSerial = scannerSerial;
		if (newSerial.length() == 0) {
			// Without a scanner serial the formatted device ID is used
			newSerial = deviceIdString;
		}
		// The field itself gets the $ prefix and keeps it for later reads. Serial 123456 goes out
		// as $123456 followed by 123456, and an empty serial goes out as $ followed by the device
		// ID.
		scannerSerial = "$" + scannerSerial;
	
		StringBuffer request = new StringBuffer();
		
		try {
			request.append(
			  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			  "<methodCall>\n" +
			  "<methodName>keygen.generate</methodName>\n" +
			  "<params>\n" +
			  "<param><value><string>" + scannerSerial + "</string></value></param>\n" +
			  "<param><value><string>" + newSerial + "</string></value></param>\n"+
			  "<param><value><string>" + deviceIdString + "</string></value></param>\n"+	
			  "<param><value><string>" + keygenKey + "</string></value></param>\n"+	
			  "<param><value><string>" + data + "</string></value></param>\n"+	
			  "</params>\n" +
			  "</methodCall>\n");
		} catch (Exception e) {
			Log.e("SDM","CIH IO Exception prior to upload");
		}
		return request.toString();
	}
	
	/**
	 * The data argument is the protocol version and is sent as is. The other six values, including
	 * the fixed platform and application names, each pass through Base642.encodeString first.
	 */
	private String buildRegisterRequest(String data) {
		String deviceId = InstanceHolder.getInstance().getRegistrationId();
		String deviceIdString = "";
		deviceIdString += deviceId.substring(0, 4);
		for (int i = 1; i < 4; ++i) {
			deviceIdString += "-" + deviceId.substring(i * 4, (i + 1) * 4);
		}
	
		StringBuffer request = new StringBuffer();
		
		try {
			request.append(
			  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			  "<methodCall>\n" +
			  "<methodName>iscanlist.registerDeviceId</methodName>\n" +
			  "<params>\n" +
					
			  "<param><value><string>" + data + "</string></value></param>\n" +
			  "<param><value><string>" + Base642.encodeString(username) + "</string></value></param>\n"+
			  "<param><value><string>" + Base642.encodeString(password) + "</string></value></param>\n"+	
			  "<param><value><string>" + Base642.encodeString(deviceIdString) + "</string></value></param>\n"+	
			  "<param><value><string>" + Base642.encodeString("Android") + "</string></value></param>\n"+	
			  "<param><value><string>" + Base642.encodeString("SerialDeviceManager") + "</string></value></param>\n"+	
			  "<param><value><string>" + Base642.encodeString(deviceName) + "</string></value></param>\n"+	
			
			  "</params>\n" +
			  "</methodCall>\n");
		} catch (Exception e) {
			Log.e("SDM","CIH IO Exception prior to upload");
		}
		return request.toString();
	}

	/**
	 * Dispatches on the method name; an unknown method yields an empty string. For registration,
	 * the value argument is ignored, and the version is 1.1 without a device name or 1.3 with one.
	 */
	public String buildRequest(String method, String value) {
		String request = "";
		if (method.contentEquals("iscanlist.registerDeviceId")) {
			if (deviceName.length() == 0) {
				request = buildRegisterRequest("1.1");
			} else {
				request = buildRegisterRequest("1.3");
			}
		} else if (method.contentEquals("keygen.generate")) {
			request = buildKeygenRequest(value);
		} else if (method.contentEquals("approve.deviceid")) {
			request = buildApproveRequest(value);
		}
		return request;
	}

	/**
	 * Reads the user name and password from the default shared preferences, empty when absent. It
	 * keeps only the last six characters of a longer scanner serial, so SN0012345678 becomes
	 * 345678.
	 */
	public void loadCredentials() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		username = prefs.getString("isl_user", "");
		password = prefs.getString("isl_pass", "");
		if (scannerSerial.length() > 6) {
			scannerSerial = scannerSerial.substring(scannerSerial.length() - 6);
		}
   	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadCredentials();
		Intent intent = getIntent();
		// The method and deviceName extras must be present, since the request builder calls
		// methods on both.
		scannerSerial = intent.getStringExtra("scanner_sn");
		method = intent.getStringExtra("method");
		orderId = intent.getStringExtra("order_id");
		deviceName = intent.getStringExtra("deviceName");
		// Showing the managed dialog calls onCreateDialog the first time for this ID, and that is
		// where the worker thread starts.
		this.showDialog(7001);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 7001:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(StringIds.registering_progress));
			// The thread is started only here, so the request is built only once the spinner
			// dialog has been created.
			progressThread = new ProgressThread(messageHandler);
			progressThread.start();
			return progressDialog;
		default:
			return null;
		}
	}
	
    private class ProgressThread extends Thread {
    	ProgressThread(Handler h) {
    	}
    	@Override
    	public void run() {
    		AppLog.LOG.write("ProgressThread.run\n");
    		// The application name is passed as the value argument, so it becomes the data
    		// parameter for keygen and approve requests.
    		appName = "Mobile Grid Professional Android";
    		
    		String request = buildRequest(method,appName);
    		handleResult(request);
    		// The activity finishes right after the request is handled, which also removes the
    		// spinner screen.
    		finish();
    	}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
