/*
 * Reads a Bluetooth device address from a scanned NFC tag and returns it to the caller under
 * "NFC_RESULT". onNewIntent pulls the NdefMessages from the intent and decodes the first record of
 * the first message as NDEF text. handleNfcResult accepts only 12- or 17-character text and
 * converts the 12-character form to colon-separated pairs. It then either finishes with RESULT_OK
 * or only shows a message through the Bluetooth SPP handler. When hasStoredConfig is false, the
 * address must also pass isDeviceAllowed against the primary device list first.
 */
package com.garrobex.serialdevicemanager;

import app.ViewIds;
import app.MenuIds;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import java.io.UnsupportedEncodingException;
import java.util.AbstractCollection;

public class NFCBLEConnect extends NfcReaderActivity
{
    /*
     * getNdefMessages Method turn the Intent into an NdefMessage array, as defined by the NDEF Specification.
     */
    private NdefMessage[] getNdefMessages(Intent intent)
    {
        // Intents with no NDEF extra give null here and are returned as null, which onNewIntent
        // ignores.
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages != null)
        {
            NdefMessage[] messages = new NdefMessage[rawMessages.length];
            for (int i = 0; i < rawMessages.length; i++)
            {
                messages[i] = (NdefMessage) rawMessages[i];
            }
            return messages;
        }
        return null;
    }

    /* this is the method that parse NDEF text record
     * If the TNF of a record is TNF_WELL_KNOWN and the type of the record is "T",
     * then it must contain a text record.
     * To retrieve the text of a record use the following method.
     */
    private String parseRecordText(NdefRecord record) throws UnsupportedEncodingException
    {
        /*
         * Status byte of an NFC Forum "Text Record Type Definition" payload:
         *
         * bit_7 defines encoding
         * bit_6 reserved for future use, must be 0
         * bit_5..0 length of IANA language code
         */
        byte[] payload = record.getPayload();
        if (payload.length == 0)
        {
            return null;
        }
        // 0200 is octal for the top bit and 0077 the low six bits; e.g. a status byte of 0x02
        // gives UTF-8 with a two-byte language code, so text starts at index 3.
        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
        int languageCodeLength = payload[0] & 0077; // Get the Language Code length, e.g. 2 for "en"
        // Stops the offset from passing the end of the payload; when the length is exactly
        // languageCodeLength+1 the decoded text is empty.
        if (languageCodeLength + 1 > payload.length)
        {
            return null;
        }

        // Note: Need to incorporate language encoding to the string
        String text=new String(payload, languageCodeLength+1, payload.length-languageCodeLength-1,textEncoding);
        return text;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(MenuIds.activity_nfc_ble_connect);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setCollapsible(true);
        // Shows the up arrow, whose home item is handled in onOptionsItemSelected by finishing
        // without setting a result here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        AppLog.LOG.write("onNewIntent   NFCBLEConnect \n" );
        // Only the first record of the first message is read; any further records or messages are
        // ignored.
        NdefMessage[] rawMsgs = getNdefMessages(intent); // get your NdefMessages here
        if (rawMsgs != null && rawMsgs.length > 0            &&  rawMsgs[0].getRecords() != null            && rawMsgs[0].getRecords().length > 0)  // receive the first NdfeMsg from the NdefMessage array. It will work if there's at least one NdefRecord in your NdefMsg.
        {
            NdefMessage msg = rawMsgs[0];
            try
            {
                String res =  parseRecordText(msg.getRecords()[0]);
                if (res !=null)
                {
                    handleNfcResult(res);
                }
                else
                {
                    AppLog.LOG.write("onNewIntent   NFCBLEConnect res null\n" );
                }
            }
            catch ( UnsupportedEncodingException usencode)
            {
                AppLog.LOG.write("onNewIntent   NFCBLEConnect UnsupportedEncodingException\n" );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isDeviceAllowed(String  currentDeviceAddress) // some devices need license
    {
        // Returns the two-argument check's answer for the first device whose address equals the
        // given one exactly, case included; an empty list or no match allows the device.
        AbstractCollection<SioDevice> devices = app.getPrimaryDeviceList();
        if (devices.size() > 0)
        {
            for (SioDevice d : devices)
            {
                String address = d.getAddress();
                if (address.equals(currentDeviceAddress))
                {
                    if (isDeviceAllowed(app, d))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * E.g. "AABBCCDDEEFF": the loop takes i=0,2,4,6,8 to build "AA:BB:CC:DD:EE:", then "FF" is
     * appended; a 17-character string is passed through unchecked, and any other length yields "".
     */
    private String normalizeAddress(String data)
    {
        String res = "";
        if (data.length() == 12)
        {
            String addr_st = "";
            for (int i = 0; i < 10; i+=2)
            {
                addr_st = addr_st + data.substring(i, i+2) + ":";
            }
            addr_st = addr_st + data.substring(10,12);
            res = addr_st;
        }
        if (data.length() == 17)
        {
            res = data;
        }
        return res;
    }

    private boolean isValidAddressLength(String data)
    {
        // Checks length only; the characters themselves are not validated as hexadecimal or
        // separators.
        return (data.length() == 12 || data.length() == 17);
    }

    private void handleNfcResult(String res)
    {
        if (res != null)
        {
            AppLog.LOG.writeFormatted("NdefReaderTask   onPostExecute %s \n", res );
            if (isValidAddressLength(res))
            {
                String dev_address = normalizeAddress(res);

                // A stored configuration skips the device check; this branch and the final else
                // both show the data, return the normalized address and finish.
                if (this.hasStoredConfig)
                {
                    String s = "NFC DATA : " + res;
                    showMessage(s, dev_address);
                    Intent returnIntent = new Intent().putExtra("NFC_RESULT", dev_address);
                    setResult(RESULT_OK, returnIntent);
                    this.finish();

                }
                else if (!isDeviceAllowed(dev_address))
                {
                    // Here the activity stays open with no result set, so another tag can be
                    // scanned.
                    String s = "To use RFID-NFC Bluetooth connect option use genuine Scanfob brand or idChamp brand device or buy app license key";
                    showMessage(s, dev_address);
                }
                else
                {
                    String s = "NFC DATA : " + res;
                    showMessage(s,dev_address);
                    Intent returnIntent = new Intent().putExtra("NFC_RESULT", dev_address);
                    setResult(RESULT_OK, returnIntent);
                    this.finish();
                }
            }
            else
            {
                String s = "Please use NFC data like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'";
                // No address applies, so null is passed to the handler.
                showMessage(s,null);
            }
        }
    }

    @Override
    public void showMessage(String msg, String dev_address)
    {
        // If the holder or its Bluetooth SPP handler is null, the message is silently not shown.
        AppLog ih = InstanceHolder.getInstance();
        if (ih != null)
        {
            DeviceHandler handler = ih.getBluetoothSppHandler();
            if (handler != null)
            {
                handler.showMessage(msg, dev_address);
            }
        }

    }

}
