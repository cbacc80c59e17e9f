/*
 * Writes a Bluetooth address onto an NFC tag as a single NDEF text record. The user types an
 * address, or picks one from the app's primary device list through a dialog. When a tag is then
 * presented, onNewIntent stores it in the shared tag field. If the address field holds 12 or 17
 * characters, it starts WriteTagTask, which encodes the text with createNdefRecord and writes it
 * off the UI thread. The result, like every other notice here, goes through showMessage, which
 * forwards it to the Bluetooth SPP handler.
 */
package com.garrobex.serialdevicemanager;

import app.DrawableIds;
import app.LayoutIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractCollection;
import java.util.ArrayList;

public class NFCBLEConnectSetup extends NfcReaderActivity {
    /**
     * Binds each SioDevice to a built-in two-line row, with the name on top and the address below.
     * It reuses the recycled row view whenever the list supplies one, and inflates a new row only
     * when none is given.
     */
    private class DeviceListAdapter extends ArrayAdapter {
        ArrayList items;
        public DeviceListAdapter(Context context, ArrayList items) {
            super(context, android.R.layout.simple_list_item_2, items);
            this.items = items;
        }

        @Override  // android.widget.ArrayAdapter
        public View getView(int position, View view, ViewGroup viewGroup) {
            // The cast assumes the backing list holds only SioDevice objects, which is what the
            // device chooser passes in.
            SioDevice device = (SioDevice) this.getItem(position);
            View itemView = view;
            if(itemView == null) {
                itemView = LayoutInflater.from(this.getContext()).inflate(android.R.layout.simple_list_item_2, null);
            }

            (((TextView)itemView.findViewById(android.R.id.text1))).setText(device.getName());
            (((TextView)itemView.findViewById(android.R.id.text2))).setText(device.getAddress());
            return itemView;
        }
    }

    /**
     * Runs the tag write on a background thread and reports success or failure back on the UI
     * thread. The first execute argument is the text to write.
     */
    private class WriteTagTask extends AsyncTask {
        @Override // android.os.AsyncTask
        protected Object doInBackground(Object[] objArr) {
            return this.writeTag((String[]) objArr);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Object result) {
            this.reportResult((Boolean) result);
        }

        /**
         * Writes params[0] as one text record. A tag that already supports NDEF is overwritten in
         * place. A tag that only supports NDEF formatting is formatted with the message as its
         * first content. Returns TRUE only when the write or format finishes; a tag offering
         * neither technology, any exception, or a failure closing a formattable tag yields FALSE.
         */
        protected Boolean writeTag(String... params) {
            NdefRecord[] arrrecord = new NdefRecord[1];
            String data = params[0];
            AppLog.LOG.logf("WriteTagTask data %s\n", new Object[]{data});
            try {
                arrrecord[0] = createNdefRecord(data);
                NdefMessage ndefMessage = new NdefMessage(arrrecord);
                // The tag is read from the activity field set by onNewIntent, so it is the most
                // recent tag delivered before this task ran.
                Ndef ndef = Ndef.get(NFCBLEConnectSetup.this.tag);
                if (ndef != null) {
                    AppLog.LOG.log("WriteTagTask   ndef.connect(); \n");
                    try {
                        ndef.connect();
                        ndef.writeNdefMessage(ndefMessage);
                    } finally {
                        ndef.close();
                    }
                } else {

                    // Reached when the tag offers no NDEF access yet; format both prepares the tag
                    // and stores the message in one step.
                    AppLog.LOG.log("WriteTagTask  NdefFormatable.get(tagFromIntent); \n");
                    NdefFormatable ndefFormatable = NdefFormatable
                            .get(NFCBLEConnectSetup.this.tag);
                    if (ndefFormatable != null) {
                        try {
                            AppLog.LOG.log("WriteTagTask  ndefFormatable.connect(); \n");
                            ndefFormatable.connect();
                            ndefFormatable.format(ndefMessage);
                        } finally {
                            try {
                                ndefFormatable.close();

                            }
                            catch (Exception e2) {
                                AppLog
                                        .LOG.logf(
                                        "WriteVecinityTagTask IOException ndefFormatable.close%s\n",
                                        new Object[]{e2.getMessage()});
                                // Returning from inside finally discards any exception from
                                // connect or format, so a close failure always reports FALSE here.
                                return Boolean.FALSE;
                            }
                        }
                    } else {
                        AppLog.LOG.log("WriteVecinityTagTask Cant get NDEF FORMATABLE \n");
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            } catch (IOException ioException) {
                AppLog
                        .LOG.logf(
                        "WriteVecinityTagTask IOException %s\n",
                        new Object[]{ioException.getMessage()});
                ioException.printStackTrace();
                return Boolean.FALSE;
            } catch (FormatException formatException) {
                AppLog.LOG.logf("WriteVecinityTagTask FormatException %s\n",
                        new Object[] { formatException.getMessage() });
                formatException.printStackTrace();
                return Boolean.FALSE;
            } catch (Exception exception) {
                AppLog.LOG.logf("WriteVecinityTagTask Exception %s\n",
                        new Object[]{ exception.getMessage() });
                exception.printStackTrace();
                return Boolean.FALSE;
            }
        }

        /**
         * Called from onPostExecute on the UI thread. The super call reaches AsyncTask's own
         * onPostExecute, and the message text is chosen from the Boolean result.
         */
        protected void reportResult(Boolean result) {
            super.onPostExecute(result);
            String text = result.booleanValue() ? "NFC: WRITE OK" : "NFC: WRITE ERROR";
            showMessage(text, null);
        }
    }

    /**
     * Holds the address to write. Both the device picker and the length check in onNewIntent work
     * through this field.
     */
    EditText addressField;
    Button pickDeviceButton;
    /**
     * Last tag delivered by onNewIntent; WriteTagTask reads it on its background thread.
     */
    Tag tag;

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.nfcblesetup);
        Toolbar toolbar = (Toolbar)this.findViewById(ViewIds.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(DrawableIds.ic_action_back);
        TextView scanStatusTextView = (TextView)this.findViewById(ViewIds.textViewGoodRead);
        this.addressField = (EditText) this.findViewById(ViewIds.bluetooth_address);
        this.addressField.addTextChangedListener(new TextWatcher() {
            @Override  // android.text.TextWatcher
            public void afterTextChanged(Editable editable) {
            }

            @Override  // android.text.TextWatcher
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override  // android.text.TextWatcher
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The status view gets one visibility when the text is 12 or 17 characters, the
                // two accepted address lengths, and the other for any other length, such as a
                // half-typed address.
                if(text.length() != 12 && text.length() != 17) {
                    scanStatusTextView.setVisibility(8);
                    return;
                }

                scanStatusTextView.setVisibility(0);
            }
        });
        this.pickDeviceButton = (Button) this.findViewById(ViewIds.pick_device_button);
        this.pickDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override  // android.view.View$OnClickListener
            public void onClick(View view) {
                // The primary device list is copied into an ArrayList for the adapter. An empty
                // list shows a message instead of opening an empty dialog.
                AbstractCollection listOfDevices = NFCBLEConnectSetup.this.app.getPrimaryDeviceList();
                if(listOfDevices.size() > 0) {
                    ArrayList some = new ArrayList(listOfDevices);
                    NFCBLEConnectSetup.showDeviceChooser(NFCBLEConnectSetup.this, some);
                } else {
                    NFCBLEConnectSetup.this.showMessage("No known devices found", null);
                }
            }
        });
    }

    /**
     * Shows the given devices as a selectable list. Choosing one copies its address into
     * addressField when a stored config exists or isDeviceAllowed accepts the device. Otherwise
     * showErrorAndExit is called with a licensing message and the dialog is not dismissed here.
     */
    private void showDeviceDialog(ArrayList devicesArray) {
        AlertDialog.Builder built = new AlertDialog.Builder(this);
        built.setTitle("Select Bluetooth device");
        final DeviceListAdapter adapter = new DeviceListAdapter(this, devicesArray);
        built.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override  // android.content.DialogInterface$OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        built.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override  // android.content.DialogInterface$OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                SioDevice device = (SioDevice)adapter.getItem(which);
                // A stored config skips the device check entirely.
                if(NFCBLEConnectSetup.this.hasStoredConfig) {
                    NFCBLEConnectSetup.this.addressField.setText(device.getAddress());
                    dialog.dismiss();
                    return;
                }

                if(NFCBLEConnectSetup.this.isDeviceAllowed(NFCBLEConnectSetup.this.app, device)){
                    NFCBLEConnectSetup.this.addressField.setText(device.getAddress());
                    dialog.dismiss();
                    return;
                }

                NFCBLEConnectSetup.this.showErrorAndExit("To use RFID-NFC Bluetooth connect option use genuine Acme brand or Globex brand device or buy app license key");
            }
        });
        built.show();
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        AppLog.LOG.log("onNewIntent NFC\n");
        // Only ACTION_TAG_DISCOVERED intents lead to a write; any other action reports that the
        // tag is unsupported.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            this.tag = (Tag) intent
                    .getParcelableExtra(NfcAdapter.EXTRA_TAG);
            AppLog.LOG.log("onNewIntent NFC2\n");
            if (this.tag == null) {
                AppLog.LOG.log("onNewIntent NFC tag null\n");
                return;
            }

            // Bluetooth address: 12 hex digits, or 17 characters with separators
            byte addlen = 0;
            // addlen becomes 1 when the text is exactly 12 characters (for example 001122334455)
            // or exactly 17 (00:11:22:33:44:55), and stays 0 otherwise. Only the length is checked
            // here.
            addlen += this.addressField.getText().toString().length()==12?1:0;
            addlen += this.addressField.getText().toString().length()==17?1:0;
            if (addlen != 0) {

                // A new task is created for every tag, since an AsyncTask instance can execute
                // only once.
                new WriteTagTask().execute(new String[]{this.addressField.getText().toString()});
            } else {
                showMessage("Please enter correct Bluetooth address",
                        null);
            }

        } else {
            showMessage("Tag not supported", null);
        }
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Only this one item id is handled here, and it closes the screen; every other item goes
        // to the superclass.
        if(mi.getItemId() == 16908332) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Static entry point used by the pick-device click listener in onCreate to open the device
     * dialog on the given activity.
     */
    static void showDeviceChooser(NFCBLEConnectSetup setup, ArrayList devices) {
        setup.showDeviceDialog(devices);
    }

    /**
     * Builds an NFC Forum text record. The payload is a status byte holding the length of the
     * language code, then the language code, then the text bytes. For "001122334455" the payload
     * is 1 + 2 + 12 = 15 bytes, starting with 2, 'e', 'n'. The record id is empty.
     */
    private NdefRecord createNdefRecord(String data)
            throws UnsupportedEncodingException {

        // The text uses the platform default charset, while the language code is encoded
        // explicitly as US-ASCII.
        byte[] textBytes = data.getBytes();
        byte[] langBytes = "en".getBytes("US-ASCII");
        int textLength = langBytes.length + textBytes.length + 1;
        byte[] payload = new byte[textLength];

        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langBytes.length;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
        System.arraycopy(textBytes, 0, payload, langBytes.length + 1,
                textBytes.length);

        NdefRecord recordNFC = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_TEXT, new byte[0], payload);
        return recordNFC;
    }

    /**
     * Sends user messages through the Bluetooth SPP handler of the shared instance. When the
     * instance or its handler is missing, the message is dropped and nothing is displayed.
     */
    @Override
    public void showMessage(String buttonOn, String messageCallback) {
        AppLog appLogInstance = InstanceHolder.getInstance();
        if (appLogInstance == null) {
            return;
        }

        DeviceHandler sppHandler = appLogInstance.getBluetoothSppHandler();
        if (sppHandler != null) {
            sppHandler.showMessage(buttonOn, messageCallback);
        }
    }
}
