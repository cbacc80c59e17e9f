/*
 * Builds an NDEF URI record of the form "sms:<number>?body=<text>" from two text boxes. It returns
 * the record either as raw bytes or wrapped by NdefMessageCreator.createTlvMessage. onCreateView
 * builds the two fields and fills them from default SharedPreferences, buildPayload reads and
 * checks them, and onPause writes them back, so entries survive between visits. The fields are
 * static, so every instance shares them and they point at the views of the most recently created
 * one.
 */
package app.ndef;

import app.device.config.AppLog;

import app.bluetooth.ToastUtil;

import ndef.NdefMessageCreator;

import ndef.NdefRecordCreator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class SmsTagFragment extends BaseNdefFragment {

    /**
     * Static, so a second instance's onCreateView replaces these references; onDestroyView clears
     * them only when they still belong to the view being destroyed.
     */
    static EditText phoneField;
    static EditText smsBodyField;

    /**
     * Builds a vertical layout with the phone field above the body field, then fills both from
     * saved preferences; loadSavedFields must run after both fields exist because it writes into
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Create linear layout
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        phoneField = new EditText(this.getContext());
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.setHint("Type phone number here");

        smsBodyField = new EditText(this.getContext());
        smsBodyField.setInputType(InputType.TYPE_CLASS_TEXT);
        smsBodyField.setHint("Type SMS body");

        // Put focus on Edit Text
        phoneField.requestFocus();

        // Add fields to layout
        rootLayout.addView(phoneField);
        rootLayout.addView(smsBodyField);

        loadSavedFields();

        return rootLayout;
    }

    /**
     * Returns null, after a toast or a log entry, whenever a check fails or record creation
     * throws, so callers must handle null. The checks run in order: phone present and non-empty,
     * body present and non-empty, then the phone text must match Patterns.PHONE. With
     * useLongFormat true the result is the bare NDEF record; otherwise it is the record passed
     * through createTlvMessage.
     */
    @Override
    public byte[] buildPayload(boolean useLongFormat) {
        byte[] bytes = null;

        if(phoneField != null) {
            if(phoneField.getText().toString().length() > 0) {
                if(smsBodyField != null) {
                    if(smsBodyField.getText().toString().length() > 0) {
                        // Only the number is pattern-checked; the body may hold any text because
                        // Uri.encode escapes it before it joins the URI.
                        if(Patterns.PHONE.matcher(phoneField.getText().toString()).matches()) {
                            try {
                                // Number "12345" and body "hi" give "sms:12345?body=hi"; the
                                // number is joined as entered and the body is percent-encoded.
                                String urlTxt = "sms:" + phoneField.getText().toString() + "?body=" + Uri.encode(smsBodyField.getText().toString());
                                NdefRecord rec = NdefRecordCreator.createRecord(context, NdefRecordCreator.RecordType.UriRecord, urlTxt.getBytes(StandardCharsets.UTF_8), null);
                                if (useLongFormat) {
                                    bytes = rec.toByteArray();
                                } else {
                                    bytes = NdefMessageCreator.createTlvMessage(rec.toByteArray());
                                }
                            } catch (UnsupportedEncodingException e) {
                                // Failures from record creation or wrapping end up here, are only
                                // logged, and leave bytes null.
                                AppLog.LOG.printf("NDEF SMS prepareNdefByteArray Unsupported character set %s\n", e.toString() );
                            } catch (Exception e) {
                                AppLog.LOG.printf("NDEF SMS prepareNdefByteArray Exception %s\n", e.toString());
                            }
                        }
                        else {
                            AppLog.LOG.print("WriteNDEFActivity NDEF SMS phone number not correct\n");
                            ToastUtil.show(context, "Phone number field not correct", Toast.LENGTH_LONG);
                        }
                    }
                    else {
                        ToastUtil.show(context, "Please fill in all fields", Toast.LENGTH_LONG);
                    }
                }
                else {
                    ToastUtil.show(context, "Please fill in all fields", Toast.LENGTH_LONG);
                }
            }
            else {
                ToastUtil.show(context, "Please fill in all fields", Toast.LENGTH_LONG);
            }
        }
        else {
            ToastUtil.show(context, "Please fill in all fields", Toast.LENGTH_LONG);
        }

        return bytes;
    }

    /**
     * Missing keys give an empty string, so on first use the fields stay blank and show their
     * hints; requireActivity throws IllegalStateException if the fragment is not attached.
     */
    void loadSavedFields() {
        Context activity = requireActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        phoneField.setText(prefs.getString("ndef_sms_phone", ""));
        smsBodyField.setText(prefs.getString("ndef_sms_text", ""));
    }

    void saveFields() {
        Context activity = requireActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ndef_sms_phone", phoneField.getText().toString());
        editor.putString("ndef_sms_text", smsBodyField.getText().toString());
        // commit writes synchronously, so both values are stored before onPause goes on to the
        // superclass.
        editor.commit();
    }
    
    /**
     * Sets the inherited context used for the root layout, the toasts and record creation; the two
     * edit fields are built with getContext() instead.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Saves before super.onPause so the current text is stored whenever the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        this.saveFields();
        super.onPause();
    }

    /**
     * Compares the field's parent with this fragment's root view so that destroying an older
     * instance does not clear fields that a newer instance owns.
     */
    @Override
    public void onDestroyView() {
        if (phoneField != null && phoneField.getParent() == getView()) {
            phoneField = null;
            smsBodyField = null;
        }
        super.onDestroyView();
    }
}
