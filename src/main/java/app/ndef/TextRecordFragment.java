/*
 * Turns one line of text into an NDEF text record and returns either the raw record bytes or a
 * TLV-wrapped message, depending on the flag. The inherited layout supplies inputText and
 * historyAdapter. onCreateView restores the last text from preferences and loads the "text"
 * history, buildPayload adds new entries to that history, and onPause saves the current text.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class TextRecordFragment extends BaseHistoryFragment {

    /**
     * Calls super.onCreateView first because inputText comes from the base class and is configured
     * right after.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        inputText.setHint("Type text here");

        // Put focus on Edit Text
        inputText.requestFocus();

        loadSavedText();
        loadHistory("text");

        return v;
    }

    /**
     * Returns null with a toast when the field is missing or empty, or null with a log entry when
     * record creation throws.
     */
    @Override
    public byte[] buildPayload(boolean useLongFormat) {
        byte[] bytes = null;
        if (inputText != null) {
            if (inputText.getText().toString().length() > 0) {

                // Save this to history
                if (historyAdapter != null) {
                    // A position of -1 means the adapter does not hold this text yet, so repeated
                    // text is not added twice, and the history is reloaded so the new entry shows
                    // up. This save happens before the record is built, so the entry is kept even
                    // if creation then fails.
                    if (historyAdapter.getPosition(inputText.getText().toString()) == -1) {
                        saveHistory(inputText.getText().toString(), "text");
                        loadHistory("text");
                    }
                }

                try {
                    NdefRecord rec = NdefRecordCreator.createRecord(context, NdefRecordCreator.RecordType.TextRecord, inputText.getText().toString().getBytes(StandardCharsets.UTF_8), null);

                    if(useLongFormat) {
                        bytes = rec.toByteArray();
                    } else {
                        bytes = NdefMessageCreator.createTlvMessage(rec.toByteArray());
                    }
                } catch (UnsupportedEncodingException e) {
                    AppLog.LOG.printf("prepareNdefByteArray Unsupported character set %s\n", e.toString());
                } catch (Exception e) {
                    AppLog.LOG.printf("prepareNdefByteArray Exception %s\n", e.toString());
                }
            } else {
                ToastUtil.show(context, "Please fill text field", Toast.LENGTH_LONG);
            }
        } else {
            ToastUtil.show(context, "Please fill text field", Toast.LENGTH_LONG);
        }
        return bytes;
    }


    void loadSavedText() {
        Context activity = requireActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // An empty-string default leaves the field blank on first use.
        inputText.setText(prefs.getString("ndef_text", ""));
    }

    void saveText() {
        Context activity = requireActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ndef_text", inputText.getText().toString());
        editor.commit();
    }
    
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Saves before super.onPause; commit in saveText is synchronous, so the text is stored by the
     * time this returns.
     */
    @Override
    public void onPause() {
        this.saveText();
        super.onPause();
    }
}
