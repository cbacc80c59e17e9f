/*
 * Builds a tel URI NDEF record from a phone number and keeps each accepted number in the history
 * under the format phone. onCreateView lets BaseHistoryFragment build the field, spinner and
 * table, turns the field into a phone-number field, restores the saved number and then loads the
 * phone history. buildPayload validates the number, adds it to the history if the spinner does not
 * list it yet, and wraps tel:number in a URI record.
 */
package app.ndef;

import app.device.config.AppLog;

import app.bluetooth.ToastUtil;

import ndef.NdefMessageCreator;
import ndef.NdefRecordCreator;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class PhoneFragment extends BaseHistoryFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base class has to run first: it creates inputText and opens the history table that
        // the next steps use.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set the text field to phone numbers
        inputText.setInputType(InputType.TYPE_CLASS_PHONE);
        inputText.setHint("Type phone number here");
        inputText.requestFocus();

        // The saved number is set before loadHistory, so the spinner can select it when it is
        // already in the history.
        loadPreferences();
        loadHistory("phone");
        return v;
    }

    /* Get payload of current record */
    @Override
    public byte[] buildPayload(boolean isRawRecord) {
        byte[] ndefbytearray = null;

        if (inputText != null && inputText.getText().toString().length() > 0) {

            // A number that fails Patterns.PHONE gives a toast and null and is not added to the
            // history.
            if (!Patterns.PHONE.matcher(inputText.getText().toString()).matches()) {
                AppLog.LOG.log("WriteNDEFActivity URL not correct Please enter correct URL\n");
                ToastUtil.show(context, "Phone number field not correct", Toast.LENGTH_LONG);
            }
            else {
                // The history row is written before the record is built, so the number stays in
                // the history even if building the record fails. Reloading puts it in the spinner,
                // so later calls find it and skip saving.
                if (historyAdapter != null && historyAdapter.getPosition(inputText.getText().toString()) == -1) {
                    saveHistory(inputText.getText().toString(), "phone");
                    loadHistory("phone");
                }

                // tel: URI
                String uri = "tel:" + inputText.getText().toString();

                try {
                    NdefRecord record = NdefRecordCreator.createRecord(
                            context,
                            NdefRecordCreator.RecordType.UriRecord,
                            uri.getBytes(StandardCharsets.UTF_8),
                            null);

                    // With isRawRecord the bare record bytes are returned; otherwise
                    // createTlvMessage wraps them.
                    if (isRawRecord) {
                        ndefbytearray = record.toByteArray();
                    }
                    else {
                        ndefbytearray = NdefMessageCreator.createTlvMessage(record.toByteArray());
                    }
                } catch (UnsupportedEncodingException e) {
                    AppLog.LOG.logf("prepareNdefByteArray Unsupported character set %s\n", e.toString());
                    ndefbytearray = null;
                } catch (Exception e2) {
                    AppLog.LOG.logf("prepareNdefByteArray Exception %s\n", e2.toString());
                    ndefbytearray = null;
                }
            }
        }
        else {
            ToastUtil.show(context, "Phone number field is empty!", Toast.LENGTH_LONG);
        }


        return ndefbytearray;
    }

    @Override
    public void onPause() {
        savePreferences();
        super.onPause();
    }

    void loadPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        // Key ndef_phone_number defaults to an empty string.
        inputText.setText(settings.getString("ndef_phone_number", ""));
    }

    void savePreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ndef_phone_number", inputText.getText().toString());
        editor.commit();
    }

    /**
     * Sets the static context shared by every BaseNdefFragment subclass.
     */
    public void setContext(Context c) {
        context = c;
    }
}
