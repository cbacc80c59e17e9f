/*
 * Builds a mailto URI NDEF record from an address, subject and body typed into three fields.
 * buildPayload checks the address against the platform email pattern, percent-encodes each part,
 * and adds subject and body as query parameters only when they are non-empty. The three fields are
 * restored from default shared preferences when the view is built and saved on every pause, under
 * keys of their own.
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

public class EmailFragment  extends BaseNdefFragment
{
    /**
     * Per instance, so buildPayload reads the fields of this fragment's own view.
     */
    EditText emailField;
    EditText subjectField;
    EditText bodyField;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Add EditBox for input
        emailField = new EditText(getContext());
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("Type email address here");
        emailField.requestFocus();

        subjectField = new EditText(getContext());
        subjectField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        subjectField.setHint("Type subject here");

        bodyField = new EditText(getContext());
        bodyField.setInputType(InputType.TYPE_CLASS_TEXT);
        bodyField.setHint("Type your message here");

        // Assemble screen
        linearLayout.addView(emailField);
        linearLayout.addView(subjectField);
        linearLayout.addView(bodyField);

        // Called after all three fields exist, since it sets each one.
        loadPreferences();
        return linearLayout;
    }

    /* Get payload of current record */
    @Override
    public byte[] buildPayload(boolean isRawRecord) {
        byte[] ndefbytearray = null;

        // An empty address gives a toast and null, and so does an address rejected by
        // Patterns.EMAIL_ADDRESS; subject and body are never required.
        if (emailField != null && emailField.getText().toString().length() > 0) {

            if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
                AppLog.LOG.log("WriteNDEFActivity URL not correct Please enter correct URL\n");
                ToastUtil.show(context, "address field not correct", Toast.LENGTH_LONG);
            }
            else {
                // mailto URI with optional subject and body
                String uri = "mailto:" + Uri.encode(emailField.getText().toString());
                if (!subjectField.getText().toString().isEmpty()) {
                    uri += "?subject=" + Uri.encode(subjectField.getText().toString());
                }
                if (!bodyField.getText().toString().isEmpty()) {
                    // Without a subject the body becomes the first parameter, as in
                    // mailto:a%40b.com?body=Yes.
                    uri += (subjectField.getText().toString().isEmpty() ? "?body=" : "&body=") + Uri.encode(bodyField.getText().toString());
                }
                try {
                    // The finished URI string goes in as UTF-8 bytes with the URI record type.
                    NdefRecord record = NdefRecordCreator.createRecord(
                            context,
                            NdefRecordCreator.RecordType.UriRecord,
                            uri.getBytes(StandardCharsets.UTF_8),
                            null);

                    // With isRawRecord only the record bytes are returned; otherwise they are
                    // wrapped by createTlvMessage.
                    if (isRawRecord) {
                        ndefbytearray = record.toByteArray();
                    }
                    else {
                        ndefbytearray = NdefMessageCreator.createTlvMessage(record.toByteArray());
                    }
                } catch (UnsupportedEncodingException e) {
                    // Failures are logged and return null, the same as a rejected address.
                    AppLog.LOG.logf("prepareNdefByteArray Unsupported character set %s\n", e.toString());
                    ndefbytearray = null;
                } catch (Exception e2) {
                    AppLog.LOG.logf("prepareNdefByteArray Exception %s\n", e2.toString());
                    ndefbytearray = null;
                }
            }
        }
        else {
            ToastUtil.show(context, "Email address field is empty!", Toast.LENGTH_LONG);
        }


        return ndefbytearray;
    }

    void loadPreferences() {
        // Keys ndef_email_to, ndef_email_subject and ndef_email_body each default to an empty
        // string; requireActivity throws if the fragment is not attached.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        emailField.setText(settings.getString("ndef_email_to", ""));
        subjectField.setText(settings.getString("ndef_email_subject", ""));
        bodyField.setText(settings.getString("ndef_email_body", ""));
    }

    void savePreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ndef_email_to", emailField.getText().toString());
        editor.putString("ndef_email_subject", subjectField.getText().toString());
        editor.putString("ndef_email_body", bodyField.getText().toString());
        // commit writes synchronously, here on the UI thread during onPause.
        editor.commit();
    }

    /**
     * Sets the static context shared by every BaseNdefFragment subclass, and it has to be set
     * before onCreateView builds the fields.
     */
    public void setContext(Context c) {
        context = c;
    }

    @Override
    public void onPause() {
        // Saving before super.onPause keeps all three fields each time the fragment leaves the
        // foreground.
        savePreferences();

        super.onPause();
    }

}
