/*
 * Base for NDEF editors that keep a history of earlier inputs in a database table, one list per
 * format. onCreateView builds a text field, a hidden clear button and a hidden spinner, then makes
 * sure the ndef_history table exists. Subclasses call loadHistory with their format after that to
 * fill the spinner. Picking a spinner entry copies it into the text field, saveHistory adds a row,
 * and the clear dialog deletes rows and reloads the list. The spinner and clear button become
 * visible only once loadHistory finds rows.
 */
package app.ndef;

import app.StringIds;

import app.device.config.DatabaseHelper;
import app.device.config.DeviceConfig;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public abstract class BaseHistoryFragment extends BaseNdefFragment {

    EditText inputText;
    protected Spinner historySpinner;
    protected ArrayAdapter historyAdapter;
    /**
     * Opened by createHistoryTable from onCreateView; loadHistory, saveHistory and the clear
     * dialog all use it, so none of them can run before the view has been created.
     */
    DatabaseHelper database;
    String currentFormat;
    Button clearButton;

    static void onClearClicked(BaseHistoryFragment b) {
        b.showClearDialog();
    }

    /**
     * When the database under the configured name is not open after construction, it is created
     * along with ndef_history: an autoincrement id, the text value, and the format it belongs to,
     * both of the last two non-null.
     */
    private void createHistoryTable() {
        database = new DatabaseHelper(DeviceConfig.ndefDataHistoryName, false, false);
        if (!database.isOpen()) {
            database.createDB(DeviceConfig.ndefDataHistoryName);
            ArrayList<String> columnNames = new ArrayList<>();
            ArrayList<String> columnTypes = new ArrayList<>();
            columnNames.add("id"); columnTypes.add("INTEGER PRIMARY KEY AUTOINCREMENT");
            columnNames.add("ndef_data_value"); columnTypes.add("TEXT NOT NULL");
            columnNames.add("ndef_format"); columnTypes.add("TEXT NOT NULL");
            database.createTable("ndef_history", columnNames, columnTypes);
        }
    }

    private void showClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(StringIds.clearHistoryTitle));
        builder.setMessage("Delete NDEF history?");
        builder.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the delete the list is rebuilt, so the spinner and clear button reflect
                // the emptied table.
                database.deleteRows("ndef_history", "1");
                loadHistory(currentFormat);
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Add Clear button
        clearButton = new Button(context);
        clearButton.setText("Clear history");
        // Stays hidden until loadHistory finds rows for this fragment's format.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearClicked(BaseHistoryFragment.this);
            }
        });


        // Add Spinner
        historySpinner = new Spinner(context);
        historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l)
            {
                // The chosen entry replaces whatever is in the text field; this also runs for
                // selections set in code by loadHistory, so a history entry can overwrite typed
                // text.
                String text =  parent.getItemAtPosition(i).toString();
                inputText.setText(text);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        historySpinner.setVisibility(View.GONE);

        // Add EditBox for input
        inputText = new EditText(getContext());
        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        inputText.setHint("Type text here");
        inputText.requestFocus();

        // Assemble screen
        linearLayout.addView(inputText);
        linearLayout.addView(clearButton);
        linearLayout.addView(historySpinner);

        // Runs last so the table exists before a subclass calls loadHistory once
        // super.onCreateView returns.
        createHistoryTable();

        return linearLayout;
    }

    String getInputText() {
        return inputText.getText().toString();
    }

    /**
     * Reads every stored value for the given format and rebuilds the spinner adapter from them;
     * nothing happens when the database is not open.
     */
    void loadHistory(String currentFormat) {
        if (database.isOpen()) {
            String[] array = database.selectColumn("ndef_history", "ndef_data_value", "ndef_format = '" + currentFormat + "'");
            // A null result becomes an empty array so the adapter is always built; in that case
            // the spinner is made unclickable and the clear button hidden.
            if (array == null) {
                array = new String[0];
                historySpinner.setClickable(false);
                setClearEnabled(false);
            }
            else {
                historySpinner.setVisibility(View.VISIBLE);
                setClearEnabled(true);
            }
            historyAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, array);
            historyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            historySpinner.setAdapter(historyAdapter);
            // Keeps the current input selected when it is already in the history; otherwise the
            // last entry is chosen. For example, with entries 111, 222, 333 and input 444 the
            // count is 3, so position 2 is selected.
            if (historyAdapter.getPosition(getInputText()) != -1) {
                int spinnerPosition = historyAdapter.getPosition(getInputText());
                historySpinner.setSelection(spinnerPosition);
            } else {
                int spinnerPosition = historyAdapter.getCount() - 1;
                historySpinner.setSelection(spinnerPosition);
            }
        }
    }


    /**
     * No duplicate check happens here; callers compare against historyAdapter first and call
     * loadHistory afterwards to show the new row.
     */
    protected void saveHistory(String text, String format) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ndef_data_value", text);
        contentValues.put("ndef_format", format);
        database.insertOrThrow("ndef_history", contentValues);
    }

    /**
     * Visibility and the enabled state always change together.
     */
    void setClearEnabled(boolean enable) {
        clearButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        clearButton.setEnabled(enable);
    }

}
