/*
 * Lets the user pick one of eight NDEF record kinds from a spinner, shows a matching form
 * fragment, and returns that fragment's encoded bytes plus a numeric offset to the calling
 * activity. Each spinner choice maps to a tag string. replaceFragment creates the fragment for
 * that tag and registers it in the container under the same tag. onWriteClicked later reads the
 * tag back to know which fragment type to ask for its payload. The chosen type name and the offset
 * text are saved to default shared preferences on pause and restored on creation.
 */
package com.garrobex.serialdevicemanager;

import app.MainBroadcastActivity;
import app.ViewIds;
import app.LayoutIds;
import app.StringIds;

import app.device.config.AppLog;

import app.ndef.ApplicationFragment;
import app.ndef.BaseNdefFragment;
import app.ndef.EmailFragment;
import app.ndef.GeoFragment;
import app.ndef.PhoneFragment;
import app.ndef.SmsTagFragment;
import app.ndef.TextRecordFragment;
import app.ndef.UrlRecordFragment;
import app.ndef.VCardFragment;

import app.bluetooth.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;

public class WriteNDEFActivity extends MainBroadcastActivity {

    /**
     * Display names for the spinner, in the order the selection listener in onCreate maps them:
     * index 0 opens the URL form and index 7 the business card form. The selected name is also the
     * value stored under "ndef_type_pref", so renaming an entry makes a previously saved choice
     * unrecognised and leaves the spinner on its default item.
     */
    public final static String[] ndefTypes = {"URL", "Plain text", "Phone number", "SMS", "GEO Location", "EMail", "Application", "Business card"};

    /**
     * Offset input; its text is saved as "edtOffset" and parsed by parseOffset when the result is
     * returned.
     */
    EditText offsetText;
    Spinner typeSpinner;
    Button writeButton;

    // Static helper methods
    static void showFragment(WriteNDEFActivity activity, Context context, String fragName) {
        // Static entry point used by the spinner listener; it forwards to the private instance
        // method on the given activity.
        activity.replaceFragment(context, fragName);
    }

    /**
     * Builds a fresh fragment for the tag name, gives it the context, and replaces whatever sits
     * in the fragment container, registering it under fragName. onWriteClicked reads that tag back
     * to choose its cast, so the case strings here and there must stay identical.
     */
    private void replaceFragment(Context context, String fragName) {
        BaseNdefFragment fragment = null;
        switch (fragName) {
            case "fragment_launch_app":
                ApplicationFragment applicationFragment = new ApplicationFragment();
                fragment = applicationFragment;
                applicationFragment.setContext(context);
                break;
            case "fragment_email":
                EmailFragment emailFragment = new EmailFragment();
                fragment = emailFragment;
                emailFragment.setContext(context);
                break;
            case "fragment_text":
                TextRecordFragment textFragment = new TextRecordFragment();
                fragment = textFragment;
                textFragment.setContext(context);
                break;
            case "fragment_phone":
                PhoneFragment phoneFragment = new PhoneFragment();
                fragment = phoneFragment;
                phoneFragment.setContext(context);
                break;
            case "fragment_vcard":
                VCardFragment vCardFragment = new VCardFragment();
                fragment = vCardFragment;
                vCardFragment.setContext(context);
                break;
            case "fragment_geo":
                GeoFragment geoFragment = new GeoFragment();
                fragment = geoFragment;
                geoFragment.setContext(context);
                break;
            case "fragment_sms":
                SmsTagFragment smsFragment = new SmsTagFragment();
                fragment = smsFragment;
                smsFragment.setContext(context);
                break;
            case "fragment_url":
                UrlRecordFragment urlFragment = new UrlRecordFragment();
                fragment = urlFragment;
                urlFragment.setContext(context);
                break;
        }
        // commit() schedules the swap rather than running it immediately, so the new fragment is
        // found by tag only after the transaction has executed.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(ViewIds.fragmentContainer, fragment, fragName);
        fragmentTransaction.commit();
    }

    protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Restores the saved offset text (default "0"). When the stored type name is one of ndefTypes,
     * it selects that name's spinner index; for example, a stored "SMS" selects index 3.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.getString("ndef_text_pref", "");
        String offset = preferences.getString("edtOffset", "0");

        if (offsetText != null)
            offsetText.setText(offset);

        String lastSelected = preferences.getString("ndef_type_pref", "");
        if (Arrays.asList(ndefTypes).contains(lastSelected))
            typeSpinner.setSelection(Arrays.asList(ndefTypes).indexOf(lastSelected));
    }

    /**
     * Writes the currently selected type name and the offset text; commit() writes to storage
     * before returning.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("ndef_type_pref", typeSpinner.getSelectedItem().toString());

        if (offsetText != null)
            editor.putString("edtOffset", offsetText.getText().toString());

        editor.commit();
    }

    /**
     * Parses the offset text as a decimal int: "12" gives 12, while text that is not a valid int,
     * including an empty field, gives 1.
     */
    public static Integer parseOffset(String offset) {
        try {
            return Integer.parseInt(offset);
        } catch (NumberFormatException nfe) {
            return 1;
        }
    }

    /**
     * Finds the fragment currently in the container, uses its tag to pick the concrete type, and
     * asks it for its payload bytes. A non-null payload is returned to the caller with the parsed
     * offset, and the activity closes. A null payload leaves the activity open with a logged error
     * and a toast.
     */
    private void onWriteClicked(View view) {
        byte[] ndefMessage = null;

        Fragment frag = getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        String curFrag = frag.getTag();
        switch (curFrag) {
            case "fragment_launch_app":
                ndefMessage = ((ApplicationFragment) frag).getPayload();
                break;
            case "fragment_email":
                ndefMessage = ((EmailFragment) frag).getPayload();
                break;
            case "fragment_text":
                ndefMessage = ((TextRecordFragment) frag).getPayload();
                break;
            case "fragment_phone":
                ndefMessage = ((PhoneFragment) frag).getPayload();
                break;
            case "fragment_vcard":
                ndefMessage = ((VCardFragment) frag).getPayload();
                break;
            case "fragment_geo":
                ndefMessage = ((GeoFragment) frag).getPayload();
                break;
            case "fragment_sms":
                ndefMessage = ((SmsTagFragment) frag).getPayload();
                break;
            case "fragment_url":
                ndefMessage = ((UrlRecordFragment) frag).getPayload();
                break;

        }

        if (ndefMessage != null) {
            returnDataToCaller(ndefMessage, parseOffset(offsetText.getText().toString()));
            finish();
        } else {
            AppLog.LOG.log("WriteNDEFActivity Can't create NDEF message2\n");
            ToastUtil.show(this, StringIds.ndefCreateError, Toast.LENGTH_SHORT);
        }
    }


    /* Put data into an intent and set it as the activity result. */
    private void returnDataToCaller(byte[] ndefBytes, int offset) {
        String str = "WriteNDEFActivity putDataToIntent \n";
        AppLog.LOG.log(str);
        AppLog.LOG.logBytes(ndefBytes);

        // Packs the bytes under "ndefData" and the int under "offset" with RESULT_OK; this method
        // does not finish the activity, onWriteClicked does.
        Intent intent = new Intent();
        intent.putExtra("ndefData", ndefBytes);
        intent.putExtra("offset", offset);
        setResult(RESULT_OK, intent);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(LayoutIds.ndefLayout);

        // Find needed views
        offsetText = (EditText) findViewById(ViewIds.offsetEdit);
        typeSpinner = (Spinner) findViewById(ViewIds.typeSpinner);

        // The adapter shows ndefTypes in array order, which keeps spinner positions aligned with
        // the indices the listener compares against.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ndefTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                // Resolves the position back to its display name and maps each of the eight names
                // to the fragment tag that replaceFragment understands.
                String selectedType = ndefTypes[pos];
                if (selectedType.equals(ndefTypes[0])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_url");
                } else if (selectedType.equals(ndefTypes[1])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_text");
                } else if (selectedType.equals(ndefTypes[2])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_phone");
                } else if (selectedType.equals(ndefTypes[3])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_sms");
                } else if (selectedType.equals(ndefTypes[4])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_geo");
                } else if (selectedType.equals(ndefTypes[5])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_email");
                } else if (selectedType.equals(ndefTypes[6])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_launch_app");
                } else if (selectedType.equals(ndefTypes[7])) {
                    showFragment(WriteNDEFActivity.this, WriteNDEFActivity.this, "fragment_vcard");
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // Runs after the adapter is set, so a restored type index refers to an existing spinner
        // item.
        loadPreferences();
        // Shows the text form at once, so the container holds a fragment even before the spinner
        // reports a selection.
        replaceFragment(this, "fragment_text");

        writeButton = (Button) findViewById(ViewIds.writeButton);
        writeButton.setOnClickListener(this::onWriteClicked);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves type and offset each time the activity leaves the foreground, so the values are
        // there on the next onCreate.
        savePreferences();
    }
}
