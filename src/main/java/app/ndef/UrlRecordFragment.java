/*
 * Turns a typed web address into an NDEF URI record and returns it as raw record bytes or wrapped
 * by createTlvMessage. onCreateView gets inputText from the base class, restores the last URL and
 * loads the "url" history. buildPayload checks the text against Patterns.WEB_URL, records new
 * valid entries in that history and builds the record. onPause saves the text for the next visit.
 */
package app.ndef;

import app.StringIds;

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

public class UrlRecordFragment extends BaseHistoryFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The URI variation only shapes the keyboard; the text is still checked in buildPayload.
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        inputText.setHint("Type Url here");

        // Put focus on Edit Text
        inputText.requestFocus();

        loadSavedUrl();
        loadHistory("url");

        return v;
    }

    /**
     * Always asks for the short form, so callers of getPayload receive the TLV-wrapped record.
     */
    @Override
    public byte[] getPayload() {
        return buildPayload(false);
    }

    /**
     * Returns null with a toast when the field is missing, empty or fails the WEB_URL check, and
     * null with a log entry when record creation throws.
     */
    @Override
    public byte[] buildPayload(boolean useLongFormat) {
        byte[] bytes = null;

        if (inputText != null) {
            if (inputText.getText().toString().length() > 0) {
                if (Patterns.WEB_URL.matcher(inputText.getText().toString()).matches()) {

                    // Save this to history
                    if(historyAdapter != null) {
                        if(historyAdapter.getPosition(inputText.getText().toString()) == -1)
                        {
                            saveHistory(inputText.getText().toString(), "url");
                            loadHistory("url");
                        }
                    }

                    try {
                        // The text goes to createRecord exactly as typed, encoded as UTF-8;
                        // nothing is added or normalised here.
                        NdefRecord rec = NdefRecordCreator.createRecord(context, NdefRecordCreator.RecordType.UriRecord, inputText.getText().toString().getBytes(StandardCharsets.UTF_8), null);
                        if (useLongFormat) {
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
                    AppLog.LOG.print("WriteNDEFActivity URL not correct Please enter correct URL\n");
                    ToastUtil.show(context, StringIds.invalidUrl, Toast.LENGTH_LONG);
                }
            } else {
                ToastUtil.show(context, "URL field is empty!", Toast.LENGTH_LONG);
            }
        } else {
            ToastUtil.show(context, "URL field is empty!", Toast.LENGTH_LONG);
        }
        return bytes;
    }

    /**
     * Saves before super.onPause so the current URL is kept whenever the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        this.saveUrl();
        super.onPause();
    }

    /**
     * Falls back to an empty string when nothing has been saved yet.
     */
    void loadSavedUrl() {
        Context activity = requireActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        inputText.setText(prefs.getString("ndef_url", ""));
    }

    void saveUrl() {
        Context activity = requireActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ndef_url", inputText.getText().toString());
        // commit writes synchronously, so the value is stored before onPause continues.
        editor.commit();
    }
    
    public void setContext(Context context) {
        this.context = context;
    }
}
