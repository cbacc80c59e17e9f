/*
 * Shows the device's registration ID and a key entry, and reports to the starting activity whether
 * register, trial or later was chosen, along with the typed key. The result starts as canceled, so
 * leaving by back, quit or done reports canceled. The registration type from the intent decides
 * which controls appear. An optional timer counts down and closes the screen.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends MainBroadcastActivity {
    /**
     * Extra that holds the key text; the three result codes sit just above RESULT_FIRST_USER so
     * the caller can tell them apart.
     */
    public static String EXTRA_REG_KEY = "reg_key";
    public static int RESULT_REGISTER = RESULT_FIRST_USER + 1;
    public static int RESULT_TRIAL = RESULT_FIRST_USER + 2;
    public static int RESULT_LATER = RESULT_FIRST_USER + 3;
    private TimerTask countdownTask = null;
    private Timer countdownTimer = null;
    private TextView deviceIdText;
    private EditText keyEntry;
    private TextView hintText;
    private TextView titleText;
    private TextView statusText;
    private int secondsRemaining = 10;
    private boolean countdownEnabled = false;
    /**
     * Read from the intent in onCreate: 0 means not registered, 1 keeps key entry with a relabeled
     * register button, and any other positive value leaves only the done button.
     */
    private int registrationType = 0;
    
	/**
	 * Sets the result and logs the key but does not close the activity, so each caller follows it
	 * with finish().
	 */
	void finishWithResult(int resultCode) {
		String key = keyEntry.getText().toString();
		AppLog.LOG.writeFormat("register:%s\n",key);
		Intent result = new Intent(); 
		result.putExtra(EXTRA_REG_KEY, key);
		setResult(resultCode, result);
	}
	
	/**
	 * The dialog cannot be dismissed by touching outside it; OK finishes with the current result,
	 * and Cancel just closes the dialog.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		String theQuitMessage = getString(StringIds.quit_message);
		builder.setMessage(theQuitMessage);
		builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppLog.LOG.write("register: quit\n");
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppLog.LOG.write("register: button BACK\n");
		showQuitDialog();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	AppLog.LOG.write("RegisterActivity.onCreate\n");
		// Window features must be requested before content is added, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(MenuIds.activity_register);
		
		Intent intent = getIntent();
		registrationType = intent.getIntExtra("com.garrobex.mobilegrid.reg_type",0);
		// Default result for every exit path that does not go through finishWithResult.
		setResult(Activity.RESULT_CANCELED);
		
		statusText = (TextView)findViewById(ViewIds.register_status);
		
		Button registerButton = (Button)findViewById(ViewIds.register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithResult(RESULT_REGISTER);
				finish();
			}	
		});
		
		// Done leaves without setting a result, so the caller sees RESULT_CANCELED.
		Button doneButton = (Button)findViewById(ViewIds.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppLog.LOG.write("register: button DONE\n");
				finish();
			}	
		});
		
		Button laterButton = (Button)findViewById(ViewIds.later_button);
		laterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithResult(RESULT_LATER);
				finish();
			}	
		});
		
		Button trialButton = (Button)findViewById(ViewIds.trial_button);
		trialButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithResult(RESULT_TRIAL);
				finish();
			}	
		});
		 		
	 	AppLog.LOG.write("RegisterActivity.onCreate\n");
		titleText = (TextView) findViewById(ViewIds.register_title);
		hintText = (TextView) findViewById(ViewIds.register_hint);
		keyEntry = (EditText) findViewById(ViewIds.register_key);
		keyEntry.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		deviceIdText = (TextView) findViewById(ViewIds.device_id);
		String deviceIdString = "";
		String deviceId = InstanceHolder.getInstance().getRegistrationId();
		AppLog.LOG.writeFormat("device ID(%d):%s\n",deviceId.length(),deviceId);
		// For the all-zero ID, the key entry, register and trial controls are hidden, and a
		// centered red message replaces the ID.
		if (deviceId.contentEquals("0000000000000000")) {
			deviceIdString = getString(StringIds.no_device_id); 
			registerButton.setVisibility(View.GONE);
			trialButton.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			keyEntry.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
			deviceIdText.setTextColor(Color.RED);
			deviceIdText.setTextSize(14);
			deviceIdText.setGravity(Gravity.CENTER);
		} else {
			// Show the device ID as four dash-separated groups
			deviceIdString += deviceId.substring(0, 4);
			// The ID needs at least 16 characters or substring throws; ABCD1234EFGH5678 becomes
			// ABCD-1234-EFGH-5678.
			for (int i = 1; i < 4; ++i) {
				deviceIdString += "-" + deviceId.substring(i * 4, (i + 1) * 4);
			}
		}
		deviceIdText.setText(deviceIdString);

		if (countdownEnabled) {
			// The task runs on the Timer's own thread, so the text update is posted to the UI
			// thread. It starts after one second and repeats every second. With 10 seconds, the
			// label shows 9 down to 1, and the tenth tick finishes the activity.
			countdownTask = new TimerTask() {
				private void updateStatusText() {
					String statusString = new String();
					statusString = String.format(getString(StringIds.countdown_format), secondsRemaining);
					statusText.setText(statusString);
				}
				
				public void run() {
					secondsRemaining--;
					if (secondsRemaining > 0) {
						runOnUiThread(() -> updateStatusText());
					} else {
						// Both the task and the timer are cancelled so no further ticks arrive
						// after finishing.
						countdownTask.cancel();
						countdownTimer.cancel();
						finish();
					}
				}
			};
			countdownTimer = new Timer();
			countdownTimer.scheduleAtFixedRate(countdownTask, 1000, 1000);
		} else if (registrationType > 0) {
			statusText.setText(StringIds.status_registered);
			statusText.setTextColor(Color.GREEN);
			if (registrationType == 1) {
				titleText.setText(StringIds.title_reg_type_one);
				registerButton.setText(StringIds.register_button_type_one);
			} else {
				titleText.setText(StringIds.title_reg_type_other);
				keyEntry.setVisibility(View.GONE);
				registerButton.setVisibility(View.GONE);
				ViewGroup.LayoutParams params = registerButton.getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				registerButton.setLayoutParams(params);
				doneButton.setVisibility(View.VISIBLE);
			}
			trialButton.setVisibility(View.GONE);
		} else {
			// A zero or negative type is shown as not registered, in red.
			statusText.setText(StringIds.status_not_registered);
			statusText.setTextColor(Color.RED);
		}
	}
}
