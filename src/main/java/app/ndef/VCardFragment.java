/*
 * Builds a vCard 2.1 text from four input fields and wraps it in an NDEF MIME record of type
 * "text/vcard". The record is returned as raw bytes or TLV-wrapped. onCreateView creates the
 * fields and fills them from default SharedPreferences, buildPayload reads them, and onPause
 * writes them back under the same four keys.
 */
package app.ndef;

import app.device.config.AppLog;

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
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class VCardFragment extends BaseNdefFragment {

    /**
     * Per instance; they refer to the views made by this fragment's onCreateView.
     */
    EditText nameField;
    EditText emailField;
    EditText addressField;
    EditText telField;

    /**
     * Creates the name, email, address and phone fields in that order inside a vertical layout,
     * then restores their saved values; the restore must follow creation because it writes into
     * the fields.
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

        nameField = new EditText(context);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.setHint("Type name");

        // Put focus on Edit Text
        nameField.requestFocus();

        emailField = new EditText(context);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("Type email");

        addressField = new EditText(context);
        addressField.setInputType(InputType.TYPE_CLASS_TEXT);
        addressField.setHint("Type address");

        telField = new EditText(context);
        telField.setInputType(InputType.TYPE_CLASS_PHONE);
        telField.setHint("Type phone");

        // Add fields to layout
        rootLayout.addView(nameField);
        rootLayout.addView(emailField);
        rootLayout.addView(addressField);
        rootLayout.addView(telField);

        loadSavedFields();

        return rootLayout;
    }

    /**
     * Does no validation, so empty fields give empty properties and the result is non-null unless
     * record creation throws. The fields are read outside the try, so onCreateView must have run
     * first.
     */
    @Override
    public byte[] buildPayload(boolean useLongFormat) {
        byte[] bytes = null;
        String card;

        // With name "abc" and the rest empty, the card is
        // "BEGIN:VCARD\nVERSION:2.1\nN:abc\nEMAIL:\nADR:\nTEL:\nEND:VCARD"; field text is inserted
        // without any escaping.
        card = "BEGIN:VCARD\nVERSION:2.1\nN:" + nameField.getText().toString() + "\n";
        card += "EMAIL:" + emailField.getText().toString() + "\n";
        card += "ADR:" + addressField.getText().toString() + "\n";
        card += "TEL:" + telField.getText().toString() + "\n";
        card += "END:VCARD";

        try {
            // The last argument sets the MIME type; the text and URI records pass null there.
            NdefRecord rec = NdefRecordCreator.createRecord(context, NdefRecordCreator.RecordType.MimeRecord, card.getBytes(StandardCharsets.UTF_8), "text/vcard");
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

        return bytes;
    }

    /**
     * getContext() is null when the fragment is not attached, so this must run while it is
     * attached; missing keys give empty strings.
     */
    void loadSavedFields() {
        Context activity = getContext().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        nameField.setText(prefs.getString("ndef_vcard_name", ""));
        emailField.setText(prefs.getString("ndef_vcard_mail", ""));
        addressField.setText(prefs.getString("ndef_vcard_address", ""));
        telField.setText(prefs.getString("ndef_vcard_phone", ""));
    }

    /**
     * The keys match those read by loadSavedFields, and commit is synchronous, so all four values
     * are stored before onPause calls the superclass.
     */
    void saveFields() {
        Context activity = getContext().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ndef_vcard_name", nameField.getText().toString());
        editor.putString("ndef_vcard_mail", emailField.getText().toString());
        editor.putString("ndef_vcard_address", addressField.getText().toString());
        editor.putString("ndef_vcard_phone", telField.getText().toString());
        editor.commit();
    }
    
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onPause() {
        this.saveFields();
        super.onPause();
    }
}
