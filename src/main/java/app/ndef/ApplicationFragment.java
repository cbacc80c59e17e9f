/*
 * Lets the user type or pick an installed app's package name and turns it into NDEF bytes. Tapping
 * the button runs PackageLoadTask, which shows a spinner dialog and collects the installed apps in
 * the background. It then hands the list through onPackagesLoaded to showPackagePicker, and
 * tapping a row there copies its package name into packageField. buildPayload reads packageField
 * to build an application record. The field is restored from default shared preferences when the
 * view is built and written back on each pause, and every widget is built with the context shared
 * through setContext.
 */
package app.ndef;

import app.AppInfoQuery;
import app.ViewIds;
import app.MenuIds;
import app.IconListAdapter;

import app.device.config.AppLog;

import app.bluetooth.ToastUtil;

import ndef.NdefMessageCreator;
import ndef.NdefRecordCreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ApplicationFragment extends BaseNdefFragment
{
    /**
     * Follows the AsyncTask pattern: onPreExecute and onPostExecute run on the UI thread around
     * doInBackground, so the dialog is up before the query starts and is dismissed before the
     * picker opens.
     */
    public class PackageLoadTask extends AsyncTask<Void, Void, ArrayList<AppInfoQuery>> {

        /**
         * Built when the task is constructed, using the fragment's context at that moment; each
         * button tap makes a new task and so a new dialog.
         */
        ProgressDialog pd = new ProgressDialog(getContext());

        @Override
        protected ArrayList<AppInfoQuery> doInBackground(Void... unused) {
            ArrayList<AppInfoQuery> appList = null;

            AppInfoQuery appInfo = new AppInfoQuery();
            // The installed-app query runs off the UI thread, and whatever list it returns, null
            // included, reaches onPostExecute unchanged.
            appList = appInfo.getInstalledApps(getContext());
            return appList;
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfoQuery> appList) {
            super.onPostExecute(appList);
            // Dismissing first keeps the spinner from staying on top of the picker dialog.
            if(pd.isShowing()) {
                pd.dismiss();
            }

            onPackagesLoaded(ApplicationFragment.this, appList);
        }

        @Override
        protected void onPreExecute() {

            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("Get packages info...");
            pd.setIndeterminate(true);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
            
        }
    }

    EditText packageField;

    /**
     * Static bridge from the task back to the fragment that owns it; the task passes
     * ApplicationFragment.this.
     */
    static void onPackagesLoaded(ApplicationFragment b, ArrayList<AppInfoQuery> list) {
        b.showPackagePicker(list);
    }

    private void startPackageLoad(android.view.View view) {
        PackageLoadTask packageLoadTask = new PackageLoadTask();
        packageLoadTask.execute();
    }

    /**
     * The position indexes the same list the adapter was built from, so the row tapped and the
     * package name copied match; cancelling the dialog closes the picker after a single pick.
     */
    private void onPackageSelected(ArrayList<AppInfoQuery> list, AlertDialog dialog, AdapterView<?> av, View v, int position, long id) {
        packageField.setText(list.get(position).getPackageName());
        dialog.cancel();
    }

    /**
     * With a null list no dialog is shown, so the button tap ends without a picker.
     */
    private void showPackagePicker(ArrayList<AppInfoQuery> list) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(MenuIds.packageListDialog, null, false);
        ListView lv = (ListView)view.findViewById(ViewIds.packageList);
        if (list != null) {
            lv.setAdapter(new IconListAdapter(context, list));
            builder.setView(view);
            builder.create();
            // show() returns the dialog it displays; the click listener is set after this so the
            // lambda can capture that dialog and close it when a row is picked.
            AlertDialog dialog = builder.show();

            lv.setOnItemClickListener((av, v, position, id) -> onPackageSelected(list, dialog, av, v, position, id));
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
        packageField = new EditText(context);
        packageField.setInputType(InputType.TYPE_CLASS_TEXT);
        packageField.setHint("Type packagename");
        packageField.requestFocus();

        Button select = new Button(context);
        // The click only starts the background load; the picker appears later, from onPostExecute.
        select.setOnClickListener(view -> startPackageLoad(view));
        select.setText("Select installed packagename");

        // Assemble screen
        linearLayout.addView(packageField);
        linearLayout.addView(select);

        // Runs after packageField is created, since it writes the saved package name into it.
        loadPreferences();
        return linearLayout;
    }

    /* Get payload of current record */
    @Override
    public byte[] buildPayload(boolean isRawRecord) {
        byte[] ndefbytearray = null;

        // A field that is empty or not yet built gives no payload: the user sees a toast and null
        // is returned.
        if (packageField != null && packageField.getText().toString().length() > 0)
        {
            try {
                // The package name goes in as UTF-8 bytes with the application record type; the
                // last argument is null.
                NdefRecord record = NdefRecordCreator.createRecord(
                        context,
                        NdefRecordCreator.RecordType.ApplicationRecord,
                        packageField.getText().toString().getBytes(StandardCharsets.UTF_8),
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
                // Any failure while building the record is logged and yields null, the same result
                // as an empty field, so callers must handle null.
                AppLog.LOG.logf("NDEFELaunchApplicationFragment prepareNdefByteArray Unsupported character set %s\n", e.toString());
                ndefbytearray = null;
            } catch (Exception e2) {
                AppLog.LOG.logf("NDEFELaunchApplicationFragment prepareNdefByteArray Exception %s\n", e2.toString());
                ndefbytearray = null;
            }
        }
        else {
            ToastUtil.show(context, "Field is empty!", Toast.LENGTH_LONG);
        }
        return ndefbytearray;
    }

    @Override
    public void onPause() {
        // Saving before super.onPause stores the field's text every time the fragment leaves the
        // foreground.
        savePreferences();
        super.onPause();
    }

    void loadPreferences() {
        // Reads key ndef_app_package from the default shared preferences of the application
        // context, giving an empty string when it is absent; requireActivity throws if the
        // fragment is not attached.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        packageField.setText(settings.getString("ndef_app_package", ""));
    }

    void savePreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ndef_app_package", packageField.getText().toString());
        // commit writes synchronously on the calling thread, here the UI thread during onPause.
        editor.commit();
    }

    /**
     * context is a static field of BaseNdefFragment, so this sets it for every fragment in that
     * family, not just this one; onCreateView builds its widgets with it, so it must be set before
     * the view is created.
     */
    public void setContext(Context c) {
        context = c;
    }
}
