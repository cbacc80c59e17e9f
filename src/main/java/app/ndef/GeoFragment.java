/*
 * Builds a geo URI NDEF record from a latitude and a longitude, either typed or filled from the
 * device's last known location. The location button checks the fine location permission and, when
 * it is granted, reads the last fix at once. Otherwise it asks for the permission with request
 * code 1, and onRequestPermissionsResult checks again and reads the fix when granted. buildPayload
 * joins both fields into geo:latitude,longitude without parsing them. Both fields are restored
 * from default shared preferences when the view is built and saved on each pause.
 */
package app.ndef;

import app.device.config.AppLog;

import app.bluetooth.ToastUtil;

import ndef.NdefMessageCreator;
import ndef.NdefRecordCreator;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class GeoFragment extends BaseNdefFragment
{
    /**
     * The array handed to requestPermissions; fine location is the only permission asked for.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Per instance, so buildPayload reads the fields of this fragment's own view.
     */
    EditText latitudeField;
    EditText longitudeField;

    private boolean hasLocationPermission() {
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Lint's permission check is silenced because both callers reach this only after
     * hasLocationPermission has returned true.
     */
    @android.annotation.SuppressLint("MissingPermission")
    private void fetchLastLocation() {
        Location m_lastLocation = null;
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The cached GPS fix is tried first, and the network provider only when GPS has none;
        // neither call starts a new location request, so both can return null.
        m_lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (m_lastLocation == null) {
            AppLog.LOG.log("NDEFGEOFragment doLocationPost GPS_PROVIDER not found \n");
            m_lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (m_lastLocation != null) {
            AppLog.LOG.log("NDEFGEOFragment doLocationPost m_lastLocation found \n");
            // The coordinates are written with String.valueOf, so a fix at 40.71427, -73.985428
            // fills the fields with those decimal strings, ready for buildPayload.
            latitudeField.setText(String.valueOf(m_lastLocation.getLatitude()));
            longitudeField.setText(String.valueOf(m_lastLocation.getLongitude()));
        }
        else {
            AppLog.LOG.log("NDEFGEOFragment doLocationPost m_lastLocation NOT found \n");
            // With no fix from either provider the fields keep their current text.
            ToastUtil.show(context, "Can't get current location", Toast.LENGTH_LONG);
        }
    }

    private boolean checkPermission(String permission) {
        // Checked against the activity, so this throws if the fragment is not attached.
        int permissionState = ContextCompat.checkSelfPermission(requireActivity(), permission);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    // Get current location
    private void onLocationButtonClick(View button) {
        if (hasLocationPermission() == true) {
            AppLog.LOG.log("NDEFGEOFragment canAccessLocation true \n");
            fetchLastLocation();
        }
        else {
            AppLog.LOG.log("GEOFragment canAccessLocation false \n");
            // The answer arrives later in onRequestPermissionsResult, which handles only request
            // code 1.
            requestPermissions(locationPermissions, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Add EditBox for input
        latitudeField = new EditText(context);
        latitudeField.setInputType(InputType.TYPE_CLASS_PHONE);
        latitudeField.setHint("Type latitude like 40.7142700");
        latitudeField.requestFocus();

        longitudeField = new EditText(getContext());
        longitudeField.setInputType(InputType.TYPE_CLASS_TEXT);
        longitudeField.setHint("Type longitude like -73.985428");

        Button location = new Button(context);
        location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLocationButtonClick(view);
                }
        });
        location.setText("Use current location");

        // Assemble screen
        linearLayout.addView(latitudeField);
        linearLayout.addView(longitudeField);
        linearLayout.addView(location);

        // Runs after both fields are built, since it fills them.
        loadPreferences();

        return linearLayout;
    }

    /* Get payload of current record */
    @Override
    public byte[] buildPayload(boolean isRawRecord) {
        byte[] ndefbytearray = null;

        // Both fields must be non-empty; otherwise the user gets a toast and null is returned.
        if (latitudeField != null && latitudeField.getText().toString().length() > 0 && longitudeField != null && longitudeField.getText().toString().length() > 0) {

            // geo:latitude,longitude
            String uri = "geo:" + latitudeField.getText().toString() + "," + longitudeField.getText().toString();

            // The field text goes in unchanged, with no number or range check: latitude 40.7142700
            // and longitude -73.985428 give geo:40.7142700,-73.985428.
            try {
                NdefRecord record = NdefRecordCreator.createRecord(
                        context,
                        NdefRecordCreator.RecordType.UriRecord,
                        uri.getBytes(StandardCharsets.UTF_8),
                        null);

                // With isRawRecord only the record bytes are returned; otherwise they are wrapped
                // by createTlvMessage.
                if (isRawRecord) {
                    ndefbytearray = record.toByteArray();
                }
                else {
                    ndefbytearray = NdefMessageCreator.createTlvMessage(record.toByteArray());
                }
            } catch (UnsupportedEncodingException e) {
                // Any failure is logged and returns null, the same as empty fields.
                AppLog.LOG.logf("NDEFGEOFragment prepareNdefByteArray Unsupported character set %s\n", e.toString());
                ndefbytearray = null;
            } catch (Exception e2) {
                AppLog.LOG.logf("NDEFGEOFragment prepareNdefByteArray Exception %s\n", e2.toString());
                ndefbytearray = null;
            }
        }
        else {
            ToastUtil.show(context, "Please fill empty fields!", Toast.LENGTH_LONG);
        }


        return ndefbytearray;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode)
        {
            case 1: // location permission request
                // The grant is read again from the permission state rather than from grantResults,
                // so the same check as the button decides whether the location is read.
                if (hasLocationPermission() == true) {
                    AppLog.LOG.log("NDEFGEOFragment onRequestPermissionsResult canAccessLocation true \n");
                    fetchLastLocation();
                }
                else {
                    AppLog.LOG.log("NDEFGEOFragment onRequestPermissionsResult canAccessLocation false \n");
                    // When permission is refused the fields are left as they are and only a toast
                    // is shown.
                    ToastUtil.show(context, "Permission denied.\nCan't get location data", Toast.LENGTH_LONG);
                }
        }
    }

    @Override
    public void onPause() {
        savePreferences();

        super.onPause();
    }

    void loadPreferences() {
        // Keys ndef_geo_latitude and ndef_geo_longitude each default to an empty string.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        latitudeField.setText(settings.getString("ndef_geo_latitude", ""));
        longitudeField.setText(settings.getString("ndef_geo_longitude", ""));
    }

    void savePreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ndef_geo_latitude", latitudeField.getText().toString());
        editor.putString("ndef_geo_longitude", longitudeField.getText().toString());
        // commit writes synchronously on the UI thread during onPause.
        editor.commit();
    }

    /**
     * Sets the static context shared by every BaseNdefFragment subclass, and it must be set before
     * onCreateView and the location lookup use it.
     */
    public void setContext(Context c) {
        context = c;
    }

}
