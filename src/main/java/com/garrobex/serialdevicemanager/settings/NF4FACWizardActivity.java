/*
 * Finds where a decimal number sits inside raw card data given in hex, then stores that position
 * as a bit format. The hex and a card type come from the user or from a "raw_pac_data_event"
 * broadcast. Check converts both values to binary, searches for the number's bits and records the
 * start bit and length. Add parses the bit count from the card type and saves the result to the
 * ProfileEngine format with that id, then closes. A static flag shows other code, through
 * isReceiving, whether any instance is resumed and listening.
 */
package com.garrobex.serialdevicemanager.settings;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.ViewIds;

import app.device.config.AppLog;

import app.bluetooth.ToastUtil;

import app.profile.BitFormat;
import app.profile.ProfileEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class NF4FACWizardActivity extends MainBroadcastActivity {

	TextView profileView;
    EditText decInput;
    EditText hexInput;
    Button checkButton;
    Button addButton;
    TextView statusView;
    
	private static final Pattern HEX_PATTERN = Pattern.compile("\\p{XDigit}+");
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Static, so it is shared by all instances. It is set true in onResume and false in onPause.
	 */
	private static boolean receiving = false;

	/**
	 * -1 means no successful Check yet; startBit and bitCount are set together on a match. A later
	 * failed Check hides Add but keeps the old values.
	 */
	int startBit = -1;
	int bitCount = -1;
	

	/**
	 * Loads the profile, then updates every format whose id equals bitFormatID. If none matches,
	 * it adds a new format. When the profile has no formats (null or empty), nothing is saved and
	 * no toast appears, but the activity still finishes.
	 */
	private void saveProfile(int bitFormatID, int newStartBit, int newBitCount)
	{
		AppLog.LOG.printf("NF4FacWizardActivity bitType %d, startBit %d, bitCount %d\n", bitFormatID, newStartBit, newBitCount);

		ProfileEngine engine = ProfileEngine.getInstance(this);
		engine.load();

		ArrayList<BitFormat> bitProfile = engine.profile.getFormats();

		if (bitProfile != null && bitProfile.size() > 0)
		{
			boolean hasUpdate = false;

			// The loop does not stop at the first match: each format with the same id is updated,
			// saved and announced.
			for (int i = 0; i < bitProfile.size(); ++i)
			{
				if (bitProfile.get(i).getFormatId() == bitFormatID)
				{
					AppLog.LOG.print("NF4FACWizardActivity saveProfile update exist\n");

					((BitFormat) bitProfile.get(i)).setBitCount(newBitCount);
					((BitFormat) bitProfile.get(i)).setStartBit(newStartBit);

					engine.save();

					ToastUtil.show(this, "FAC Profile " + bitFormatID + "-bit updated", Toast.LENGTH_LONG);
					AppLog.LOG.print("NF4FACWizardActivity profiler updated\n");

					hasUpdate = true;
				}
			}

			if (!hasUpdate)
			{
				AppLog.LOG.print("NF4PacWizardActivity saveProfile addNew\n");

				// Values are stored as strings; for example a 10-bit field at bit 6 becomes
				// bit_count "10" and start_bit "6".
				HashMap<String, String> newBitFormat = new HashMap();
				newBitFormat.put("bit_count", String.valueOf(newBitCount));
				newBitFormat.put("start_bit", String.valueOf(newStartBit));
				BitFormat allocBitFormat = new BitFormat(bitFormatID, newBitFormat);

				engine.addFormat(allocBitFormat);
				engine.save();

				ToastUtil.show(this, "FAC Profile " + bitFormatID + "-bit added", Toast.LENGTH_LONG);
			}
		}

		finish();
	}

	
	/**
	 * Checks run in order: both fields filled, hex valid, decimal parses, hex strictly longer in
	 * bits, then the search. Each failure shows a red message and hides Add.
	 */
	private void onCheckClicked(View v)
	{
		if (!TextUtils.isEmpty(decInput.getText()) && 
				!TextUtils.isEmpty(hexInput.getText()))
			
		{
			if( isHexString(hexInput.getText().toString()))
			{
				long desid;
				try
				{
					desid = Long.parseLong(decInput.getText().toString(), 10);
				}
				catch (NumberFormatException nfe)
				{
					statusView.setVisibility(View.VISIBLE);
					statusView.setTextColor(Color.RED);
					statusView.setText("Please enter correct dec data");	
					addButton.setVisibility(View.GONE);
					return;
				}
				
				// An entry of -1 skips every later check and leaves the status and Add button as
				// they were.
				if (desid != -1)
				{
					String hexBin = hexToBinary(hexInput.getText().toString());
					
					// No leading zeros: 758 gives "1011110110", which is 10 bits.
					String desBin = Long.toBinaryString(desid);
	
					// Equal lengths are rejected too, because the number must fit strictly inside
					// the raw data.
					if (hexBin.length() <= desBin.length())
					{
						statusView.setVisibility(View.VISIBLE);
						statusView.setTextColor(Color.RED);
						statusView.setText("Please enter correct data (hex data is less then dec data)");	
						addButton.setVisibility(View.GONE);
					}
					else
					{
						// locate the bits of the decimal number inside the bits of the raw hex data
						int start = hexBin.indexOf(desBin);
						
						// The index counts from the most significant bit, starting at 0, and only
						// the first match is used. Example: hex "02F6A0" becomes
						// "000000101111011010100000", and 758 is found at 6 with length 10.
						if( start >= 0)
						{
							startBit = start;
							bitCount = desBin.length();
							statusView.setVisibility(View.VISIBLE);
							statusView.setTextColor(Color.GREEN);
							statusView.setText("Start bit: " + start + 
									", bit length: " + desBin.length());
	
							if( startBit != -1 && bitCount != -1)
								addButton.setVisibility(View.VISIBLE);
						}
						else
						{
							statusView.setVisibility(View.VISIBLE);
							statusView.setTextColor(Color.RED);
							statusView.setText("Match not found. Verify FAC number entered");	
							addButton.setVisibility(View.GONE);
						}
					}
				}
			}
			else
			{
				statusView.setVisibility(View.VISIBLE);
				statusView.setTextColor(Color.RED);
				statusView.setText("Please enter correct hex data");	
				addButton.setVisibility(View.GONE);
			}
		}
		else
		{
			statusView.setVisibility(View.VISIBLE);
			statusView.setTextColor(Color.RED);
			statusView.setText("Please enter correct data");
			addButton.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * BigInteger drops leading zero digits before the padding below. For example "0001" becomes
	 * "1" and then "00000001": 8 bits, not 16. Non-hex input throws NumberFormatException, which
	 * is why onCheckClicked calls this only after isHexString passes.
	 */
	public static String hexToBinary(String hex) {
		BigInteger bi = new BigInteger(hex, 16);

		StringBuilder ndefSb = new StringBuilder(bi.toString(2));

		// left-pad with zeros to a whole number of bytes
		int unusedBits = ndefSb.length() % 8;
		if (unusedBits != 0) {
			int needBits = 8 - unusedBits;
			for (int i = 0; i < needBits; ++i) {
				ndefSb.insert(0, "0");
			}
		}
		
		return ndefSb.toString();
	}
	
	/**
	 * The whole string must be hex digits, at least one, with no prefix, sign or spaces.
	 */
	private boolean isHexString(String s) {
		return HEX_PATTERN.matcher(s).matches();
	}

	public static boolean isReceiving()
	{
		return receiving;
	}
	
	private void onAddClicked(View v)
	{
		// An empty card type, or one with "-bit" before index 2, returns without any message.
		if( !TextUtils.isEmpty(profileView.getText().toString()))
		{
			String profile = profileView.getText().toString();
			// The digits between the last space and "-bit" are used as the format id. For example,
			// "Card Type: 26-bit" gives 26.
			int bitIndex = profile.indexOf("-bit");
			// An index below 2 is rejected.
			if (bitIndex >= 2)
			{
				if( startBit < 0 || bitCount < 0)
				{
					statusView.setVisibility(View.VISIBLE);
					statusView.setTextColor(Color.RED);
					statusView.setText("Start bit or bit count not correct!");
				}
				else
				{
					// lastIndexOf searches backward from "-bit". When there is no space it returns
					// -1, so the id starts at the beginning of the text.
					String bitCountString = profile.substring(profile.lastIndexOf(' ', bitIndex) + 1, bitIndex);
					try
					{
						// A non-numeric id shows an error, and nothing is saved.
						saveProfile(Integer.parseInt(bitCountString), startBit, bitCount);
					}
					catch(NumberFormatException ex) {
						statusView.setVisibility(View.VISIBLE);
						statusView.setTextColor(Color.RED);
						statusView.setText("Card type not correct!");
					}
				}	
			}
		}
	}
	
	/**
	 * Expects "type,hex", e.g. "26-bit,02F6A0", which shows "Card Type: 26-bit" and fills the hex
	 * field. Any other part count hides the card type, leaving its old text, and takes the first
	 * part as hex.
	 */
	private final BroadcastReceiver rawPacReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String data = intent.getStringExtra("raw_pac");

			if (data != null)
			{
				String[] parts = data.split(",");
				if (parts.length == 2)
				{
					profileView.setVisibility(View.VISIBLE);
					String profile = "Card Type: " + parts[0];
					profileView.setText(profile);
					hexInput.setText(parts[1]);
				}
				else
				{
					profileView.setVisibility(View.GONE);
					hexInput.setText(parts[0]);
				}
			}			}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(MenuIds.activityNf4FacWizard);

		// The width fills the screen and the height wraps the content.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		getIntent();
		
		profileView = (TextView) findViewById(ViewIds.cardTypeText);
		hexInput = (EditText) findViewById(ViewIds.hexDataInput);
		decInput = (EditText) findViewById(ViewIds.decDataInput);	
		statusView = (TextView) findViewById(ViewIds.statusText);
		checkButton = (Button) findViewById(ViewIds.checkButton);
		addButton = (Button) findViewById(ViewIds.addButton);
		addButton.setOnClickListener(v -> {onAddClicked(v);});	
		checkButton.setOnClickListener(v -> {onCheckClicked(v);});
	}

	@Override
	protected void onPause()
	{
		// Unregistering and clearing the flag together keeps isReceiving in step with the
		// listener.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(rawPacReceiver);
		receiving = false;
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		LocalBroadcastManager.getInstance(this).registerReceiver(rawPacReceiver, new IntentFilter("raw_pac_data_event"));
		receiving = true;
		super.onResume();
	}

}
