/*
 * Collects user data to write to an RFID tag, converts it for the chosen HEX or ASCII format and
 * the kind of reader, and returns it with an offset to the calling activity as the "data" and
 * "offset" extras. onCreate loads the last entry from shared preferences, opens or creates a local
 * database table of earlier values and their formats, and sets up the spinners from the intent's
 * device, tag type and scanner type. Picking a saved value fills the input and the format spinner.
 * Pressing write stores a new value or updates its format, converts the text, saves preferences
 * and finishes with RESULT_OK. The clear button empties the saved table after a confirmation
 * dialog.
 */
package com.garrobex.serialdevicemanager;

import rfid.scanner.ScannerHandler;
import rfid.scanner.ScannerConstants;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.DatabaseHelper;
import app.device.config.DeviceConfig;

import app.bluetooth.Hasher;
import app.bluetooth.ToastUtil;

import logging.Logger2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Objects;

public class WriteUserDataActivity extends MainBroadcastActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Set true in onCreate and onResume and false in onPause and onDestroy, so it tracks whether
     * an instance is currently in the foreground.
     */
    private static boolean resumed;
    /**
     * Position 0 is HEX and position 1 is ASCII; onItemSelected maps the format spinner's position
     * straight into this array, and the code compares against these two entries by index.
     */
    public static final String[] dataFormats = new String[]{"HEX", "ASCII"};

    static String tagData = ""; //that should save written value to define in reload saved data

    private Spinner formatSpinner = null;
    private Spinner tagTypeSpinner = null;

    Button writeButton;
    String connectedDevice;

    TextView lengthText;
    /**
     * Starts as HEX, but loadPreferences overwrites it before the spinners are built.
     */
    String selectedFormat = dataFormats[0];
    String offset="0";
    /**
     * Value 32 selects the scanner-specific path: no offset field, the tagTypeNames list and hex
     * output from formatTagForScanner.
     */
    int scannerType=0;
    String tagType = ScannerConstants.mifareTypes[0];

    EditText dataInput;
    private TextView tagTypeHint = null;

    boolean convertUtf8 = false;
    CheckBox convertCheckBox;

    Spinner dataSpinner;
    ArrayAdapter dataAdapter;
    ArrayAdapter formatAdapter;

    /**
     * Read from the same table as the saved values, and indexed by the same spinner position as
     * dataAdapter's items.
     */
    String[] storedFormats;
    DatabaseHelper tagDatabase;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(MenuIds.activity_write_user_data);

        lengthText = findViewById(ViewIds.length_text);

        convertCheckBox = findViewById(ViewIds.convert_utf8_check);

        // Must run before the spinners and input are filled, because it sets selectedFormat,
        // tagData, offset and convertUtf8, which the code below uses as initial selections.
        loadPreferences();

        dataSpinner = findViewById(ViewIds.saved_data_spinner);
        // This listener reads dataInput, which is only assigned further down in onCreate, so it
        // must not fire before that assignment.
        dataSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                String val = item.toString();
                // Setting the text also fires lengthWatcher, so the length label follows the
                // chosen entry.
                dataInput.setText(val);

                // Treats storedFormats as parallel to the saved values, so the format stored in
                // the same row is selected along with the value.
                if (storedFormats != null) {
                    String format = storedFormats[position];
                    if (format != null)
                        getFormatSpinner(WriteUserDataActivity.this).setSelection(formatAdapter.getPosition(format));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        convertCheckBox.setChecked(convertUtf8);
        // A click on the checkbox recomputes the length label, since the converted byte count can
        // differ from the raw one.
        convertCheckBox.setOnClickListener(this::updateLength);

        // Runs before the intent extras are read, so tagType still holds its field initializer
        // when the default rows are seeded.
        initDatabase();

        Logger2 logger = AppLog.LOG;
        Object[] objArr = new Object[1];
        objArr[0] = selectedFormat;
        logger.logFormat("use old selected format %s\n", objArr);

        Intent intent = getIntent();
        connectedDevice = intent.getStringExtra("connected_device");
        tagType = intent.getStringExtra("tag_type");
        scannerType = intent.getIntExtra("scanner_type", 0);
        tagTypeHint = findViewById(ViewIds.tag_type_hint);
        TextView pageHint = findViewById(ViewIds.user_data_label);
        // For scanner type 32 the offset field is hidden and each input line is treated as one
        // page of data.
        if(scannerType==32)
        {
            tagTypeHint.setVisibility(View.GONE);
            EditText tagTypeEditor = findViewById(ViewIds.offset_input);
            tagTypeEditor.setVisibility(View.GONE);

            pageHint.setText("Enter User Data: new string - new page(64bit Data). Max 17 pages");
        }

        tagTypeSpinner = findViewById(ViewIds.tag_type_spinner);
        tagTypeSpinner.setOnItemSelectedListener(this);
        ArrayAdapter spinnerArrayAdapter;
        // The adapter's contents depend on scannerType, which is why onItemSelected only maps
        // tag-type positions to mifareTypes when scannerType is not 32.
        if(scannerType==32)
            spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ScannerConstants.tagTypeNames);
        else
            spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ScannerConstants.mifareTypes);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tagTypeSpinner.setAdapter(spinnerArrayAdapter);

        int spinnerPosition = spinnerArrayAdapter.getPosition(tagType);
        tagTypeSpinner.setSelection(spinnerPosition);

        // Tag type can only be changed for an RS4 reader; for any other device it stays at the
        // value from the intent.
        tagTypeSpinner.setEnabled(ScannerHandler.isRs4(connectedDevice));

        formatSpinner = findViewById(ViewIds.format_spinner);
        formatSpinner.setOnItemSelectedListener(this);
        formatAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, dataFormats);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);
        // Restores the format saved in preferences; getPosition returns -1 if that string is not
        // in dataFormats.
        int formatSpinnerPosition = formatAdapter.getPosition(selectedFormat);
        formatSpinner.setSelection(formatSpinnerPosition);


        dataInput = findViewById(ViewIds.user_data_input);
        // tagData is static and also restored from preferences, so the last written value
        // reappears on the next opening.
        dataInput.setText(tagData);
        dataInput.addTextChangedListener(lengthWatcher);

        EditText offsetInput = findViewById(ViewIds.offset_input);
        offsetInput.setText(offset);

        writeButton = findViewById(ViewIds.clear_button);


        // This button asks before deleting all saved user data.
        writeButton.setOnClickListener((v) -> { onConfirmClick(v); });

        // Write button formats the entered data and returns it to the caller.
        Button writeBtn = this.findViewById(ViewIds.write_button);
        writeBtn.setOnClickListener((v) -> {
            onWriteTagClick(offsetInput, v);
        });


        // Default result, so leaving by back or by a failed write reports cancellation to the
        // caller.
        setResult(Activity.RESULT_CANCELED);
        resumed = true;
        // Fills the saved-data spinner and selects the entry equal to tagData, or the last entry
        // if none matches.
        reloadSavedData();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        resumed = false;
    }
    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }

    /**
     * Static accessor that lets the anonymous saved-data listener reach this instance's format
     * spinner.
     */
    static Spinner getFormatSpinner(WriteUserDataActivity activity)
    {
        return activity.formatSpinner;
    }

    private void onWriteConfirmed(DialogInterface dlg, int which)
    {
        // Uses "1" as the delete condition, so every saved row goes; the reload then rebuilds the
        // spinner from what is left.
        tagDatabase.deleteRows("user_data", "1");
        reloadSavedData();
    }
    private void onConfirmClick(View v)
    {
        showConfirmDialog();
    }

    /**
     * Gathers offset, text, format and the convert flag, records the value in the saved table,
     * then converts the text by reader kind and finishes with it. Scanner type 32 returns hex
     * text, any other non-RS4 reader returns HEX input decoded to characters, and an RS4 also gets
     * a block-size check for Mifare tag types.
     */
    private void onWriteTagClick(EditText offsetInput, View v)
    {
        offset = offsetInput.getText().toString();
        tagData = dataInput.getText().toString();
        selectedFormat = formatSpinner.getSelectedItem().toString();
        boolean convert = convertCheckBox.isChecked();

        // With conversion on, the text is replaced by Hasher's result; if that result is empty the
        // original text is kept and only an error is logged.
        if(!TextUtils.isEmpty(tagData) && convert == true)
        {
            String newData = Hasher.convertToUtf8(tagData);
            if (!TextUtils.isEmpty(newData))
            {
                Objects.requireNonNull(newData);
                AppLog.LOG.logFormat("btnWriteTag:Length:%d (%s) bytes",  newData.getBytes().length, tagData.getBytes().length);
                tagData = newData;
            }
            else
            {
                AppLog.LOG.log("btnWriteTag:convertUnicodeToUTF8 error");
            }
        }

        // An empty offset stops the write before anything is stored or returned.
        if (TextUtils.isEmpty(offset)) {
            // Display some sort of error.
            ToastUtil.show(getApplicationContext(), StringIds.offset_required, Toast.LENGTH_SHORT);
            return;
        }
        else
        {
            // An exact match is needed; a value that differs only in spacing or case is inserted
            // as a new row.
            int dataPos = dataAdapter.getPosition(tagData);
            if(dataPos==-1)
            {
                saveUserData(tagData, selectedFormat);
                reloadSavedData();
            }
            else
            {
                String format;
                if(storedFormats != null)
                {
                    format = storedFormats[dataPos];
                    if(format != null)
                    {
                        // Only updates the row when the stored format differs from the current
                        // one, so repeated writes of the same value leave the table unchanged.
                        if(!selectedFormat.equals(format))
                        {
                            updateStoredFormat(tagData, selectedFormat);
                        }
                    }
                }
            }
            String data = null;
            Intent intent = new Intent();

            // An RS4's data is formatted, and padded if needed, below; any other reader's is
            // returned here.
            if (!ScannerHandler.isRs4(connectedDevice)) {
            // Type 32 takes hex text, so ASCII input is encoded to hex; the other path decodes HEX
            // input into characters.
            if(scannerType==32)
            {
                data = formatTagForScanner(tagData);
            }
            else
                data = formatTag(tagData);

            // Null only comes from formatTag when a hex pair fails to parse; formatTagForScanner
            // never returns null.
            if(data!=null)
            {
                AppLog.LOG.logFormat("btnWriteTag:Length:%d bytes. Data:\n%s",  data.getBytes().length, data);
                AppLog.LOG.logBytes(data.getBytes());

                savePreferences();
                intent.putExtra("data", data);
                // The offset must parse as a decimal int, otherwise parseInt throws
                // NumberFormatException.
                intent.putExtra("offset", Integer.parseInt(offset));
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
            else
            {
                ToastUtil.show(getApplicationContext(), StringIds.wrong_data_format, Toast.LENGTH_SHORT);
                return;
            }
            }
        }

        // Reached only for an RS4 device; every other path has already returned inside the block
        // above.
        String strData = tagData;

        if (ScannerHandler.isRs4(connectedDevice))
        {
            strData = formatTag(tagData);
            if (strData == null) {
                ToastUtil.show(getApplicationContext(), "Wrong text format", Toast.LENGTH_SHORT);
                return;
            }
            //Check if Mifare
            if (selectedFormat.equalsIgnoreCase(dataFormats[0])) //hex
            {
                if (tagType.equalsIgnoreCase(ScannerConstants.mifareTypes[1])) {
                    // Length is counted in characters of the decoded string. For example, hex "01
                    // 02 03" decodes to 3 characters, 3 % 4 is 3, so for mifareTypes[2] the dialog
                    // asks about 4-byte blocks.
                    if (strData.length() % 16 != 0) {
                        showPadDialog(offset, strData, 16);
                    }
                }
                if (tagType.equalsIgnoreCase(ScannerConstants.mifareTypes[2])) {
                    if (strData.length() % 4 != 0) {
                        showPadDialog(offset, strData, 4);
                    }
                }
            } else {
                // ASCII data on either Mifare type only gets a notice; its length is not checked.
                if (tagType.equalsIgnoreCase(ScannerConstants.mifareTypes[1]) || tagType.equalsIgnoreCase(ScannerConstants.mifareTypes[2]))
                    ToastUtil.show(getApplicationContext(), "Write will be padded", Toast.LENGTH_SHORT);
            }
        }
        finishWithData(offset, strData);
    }

    /**
     * Shared end point of the RS4 path and the pad dialog: saves preferences, returns data and
     * parsed offset with RESULT_OK and closes, or shows an error toast if the data is null.
     */
    private void finishWithData(String offset, String strData) {
        // Create intent to deliver some kind of result data.
        Intent intent = new Intent();
        if (strData != null) {
            savePreferences();
            intent.putExtra("data", strData);
            intent.putExtra("offset", Integer.parseInt(offset));
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastUtil.show(getApplicationContext(), "Error: inappropriated format selected", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Asks whether to pad to a multiple of blockSize; the positive button goes to padAndFinish and
     * the negative button does nothing.
     */
    private void showPadDialog(String offset, String strData, int blockSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WriteUserDataActivity.this);

        builder.setTitle("Write User Data");
        builder.setMessage(String.format("Mifare requires %d byte blocks. Do you want to pad your write with zero values?", blockSize));
        builder.setPositiveButton(android.R.string.yes, (dialog, id) -> padAndFinish(offset, strData, dialog, id));
        builder.setNegativeButton(android.R.string.no, (dlg, id) -> ignoreDialog(dlg, id));

        builder.show();
    }

    /**
     * Positive-button handler of the pad dialog; hands offset and data to finishWithData as
     * received.
     */
    private void padAndFinish(String offset, String strData, DialogInterface dialog, int id) {
        finishWithData(offset, strData);
    }

    /**
     * writeButton is bound to the clear button, so this enables or disables clearing the saved
     * data.
     */
    private void setWriteEnabled(boolean enabled)
    {
        writeButton.setEnabled(enabled);
    }

    // Adds the missing data format column to an existing table
    private void saveFormat()
    {
        // The new column defaults to the current tagType, which at startup is still the field
        // initializer because initDatabase runs before the intent is read.
        tagDatabase.addColumnWithDefaultValue("user_data", "data_format", "TEXT", tagType);
    }

    private static void cancelDialog(DialogInterface dlg, int which)
    {
        dlg.cancel();
    }
    private void saveUserData(String data, String format)
    {
        ContentValues userDataVals = new ContentValues();
        userDataVals.put("user_data_value", data);
        userDataVals.put("data_format", format);

        // The id column is AUTOINCREMENT, so only the value and its format are supplied.
        tagDatabase.insertOrThrow("user_data", userDataVals);
    }
    private static void ignoreDialog(DialogInterface dlg, int which)
    {
    }

    /**
     * Reports whether the table already has the data_format column; initDatabase adds it when
     * missing.
     */
    private boolean hasStoredData() {
        return tagDatabase.isColumnExist("user_data", "data_format");
    }

    /**
     * Converts the input according to selectedFormat. HEX strips spaces and decodes each pair of
     * hex digits into one byte, ASCII is returned unchanged, and any other format string, such as
     * one loaded from preferences, gives an empty string.
     */
    private String formatTag(String sdmTagData)
    {
        String tmpTagData = sdmTagData;
        Logger2 logger = AppLog.LOG;
        Object[] objArr = new Object[2];
        objArr[0] = sdmTagData;
        objArr[1] = selectedFormat;
        logger.logFormat("formatTag: %s (%s)\n", objArr);
        if(selectedFormat.contentEquals(dataFormats[0]))//HEX
        {
            String workingTagData = tmpTagData.replace(" ", "");
            // An odd trailing digit is dropped: "414" gives one pair, "41", and decodes to "A".
            int iLen = workingTagData.length() / 2;
            byte[] btBuf = new byte[iLen];
            for (int innerCounter = 0; innerCounter < iLen; ++innerCounter) {
                String currChar = workingTagData.substring(2 * innerCounter, 2 * (innerCounter + 1));
                try {
                    int currByte = Integer.parseInt(currChar, 16) & 0xFF;
                    btBuf[innerCounter] = (byte) currByte;
                } catch (NumberFormatException nfex) {
                    // One pair that is not valid hex, such as "4G", makes the whole result null,
                    // which the callers report as a wrong format.
                    return null;
                }
            }
            // Builds the string from the decoded bytes with the platform's default charset, so
            // "4142" becomes "AB".
            tmpTagData = new String(btBuf);
        }
        else if(!selectedFormat.contentEquals((dataFormats[1])))//ASCII is passed through unchanged
            tmpTagData = "";

        AppLog.LOG.logFormat("formatted tag: %s\n", tmpTagData);
        return tmpTagData;
    }
    /**
     * Produces hex text for scanner type 32: HEX input is kept as typed, spaces included, ASCII is
     * hex-encoded by toHexString, and any other format gives an empty string.
     */
    private String formatTagForScanner(String sdmTagData)
    {
        String tmpTagData = sdmTagData;
        AppLog.LOG.logFormat("formatted tag DX1[in]: %s\n", tmpTagData);
        if(!selectedFormat.contentEquals(dataFormats[0]))//HEX is passed through unchanged
        {
            if(selectedFormat.contentEquals((dataFormats[1])))//ASCII
            {
                tmpTagData = toHexString(tmpTagData);
            }
            else
                tmpTagData = "";
        }

        AppLog.LOG.logFormat("formatted tag DX1[out]: %s\n", tmpTagData);
        return tmpTagData;
    }

    /**
     * Rebuilds the saved-data spinner from the table when the database is open, reading the values
     * and their formats as two parallel arrays.
     */
    private void reloadSavedData() {
        if(tagDatabase.isOpen())
        {
            int counter = 0;
            String[] userDatas = tagDatabase.selectColumn("user_data", "user_data_value", null);
            storedFormats = tagDatabase.selectColumn("user_data", "data_format", null);
            // With no rows returned, the spinner gets an empty list, becomes unclickable and the
            // clear button is disabled.
            if(userDatas == null) {
                userDatas = new String[0];
                dataSpinner.setClickable(false);
                setWriteEnabled(false);
            }
            else
            {
                setWriteEnabled(true);
            }
            dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, userDatas);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataSpinner.setAdapter(dataAdapter);
            if(dataAdapter.getPosition(tagData) != -1)
            {
                counter = dataAdapter.getPosition(tagData);
                dataSpinner.setSelection(counter);

            }
            else
            {
                // With no match the last entry is selected. With the six default rows and an
                // unmatched tagData this is position 5.
                counter = dataAdapter.getCount()-1;
                dataSpinner.setSelection(counter);
            }
            // Applies the format stored for the selected row, so the format spinner matches the
            // value shown.
            if(storedFormats != null)
            {
                String format = storedFormats[counter];
                if(format != null)
                {
                    formatSpinner.setSelection(formatAdapter.getPosition(format));
                }
            }
        }
    }

    /**
     * Hex-encodes the string's default-charset bytes as two uppercase digits each, keeping newline
     * bytes as line breaks so each input line stays a separate page. For example, "Hi\nA" becomes
     * "4869\n41". Null input or input of one character or less gives an empty string.
     */
    private String toHexString(String in) {
        StringBuilder hex = new StringBuilder();
        if (in == null)
            return hex.toString();
        if (in.length() <= 1)
            return hex.toString();
        byte[] buf = in.getBytes();
        for (int i = 0; i < buf.length; i++)
        {
            if (buf[i] != '\n')
                hex.append(String.format("%02X",  buf[i]));
            else
                hex.append("\n");
        }
        return hex.toString();
    }

    /**
     * Opens the user-data database, creating the table and six default entries the first time, or
     * adding the data_format column to an older table that lacks it.
     */
    private void initDatabase() {
        tagDatabase = new DatabaseHelper(DeviceConfig.userDataName, false,false);
        if(!tagDatabase.isOpen())
        {
            tagDatabase.createDB(DeviceConfig.userDataName);
            ArrayList<String> columns = new ArrayList<>();
            ArrayList<String> columnTypes = new ArrayList<>();

            // The column lists are matched by index: id is the autoincrement key, and the value
            // and format columns are both NOT NULL text.
            columns.add("id");
            columns.add("user_data_value");
            columns.add("data_format");
            columnTypes.add("INTEGER PRIMARY KEY AUTOINCREMENT");
            columnTypes.add("TEXT NOT NULL");
            columnTypes.add("TEXT NOT NULL");
            tagDatabase.createTable("user_data", columns, columnTypes);
            saveUserData(getString(StringIds.default_data_1), tagType);
            saveUserData(getString(StringIds.default_data_2), tagType);
            saveUserData(getString(StringIds.default_data_3), tagType);
            saveUserData(getString(StringIds.default_data_4), tagType);
            saveUserData(getString(StringIds.default_data_5), tagType);
            saveUserData(getString(StringIds.default_data_6), tagType);
        }
        else
        {
            if(!hasStoredData()){
                saveFormat();

            }
        }
    }

    /**
     * Confirmation for clearing the saved values: yes deletes all rows and reloads the spinner,
     * cancel closes the dialog.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WriteUserDataActivity.this);

        builder.setTitle(getString(StringIds.clear_data_title));
        builder.setMessage(getString(StringIds.clear_data_message));
        builder.setPositiveButton(getString(android.R.string.yes), (dlg, which) -> onWriteConfirmed(dlg, which));
        builder.setNegativeButton(getString(android.R.string.cancel), (dlg, which) -> cancelDialog(dlg, which));

        builder.show();
    }

    /**
     * Keeps the length label in step with typing; with conversion on, it shows the converted byte
     * count first and the raw byte count in parentheses.
     */
    private final TextWatcher lengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            boolean convert = convertCheckBox.isChecked();
            if (!TextUtils.isEmpty(s))
            {
                if(convert)
                {
                    // requireNonNull throws if the conversion returns null, rather than showing a
                    // wrong length.
                    int len = Objects.requireNonNull(Hasher.convertToUtf8(s.toString())).getBytes().length;
                    lengthText.setText(String.format("Length:%d (%s) bytes", len, s.toString().getBytes().length));
                }
                else
                {
                    lengthText.setText(String.format("Length:%d bytes", s.toString().getBytes().length));
                }
            }
            else
            {
                lengthText.setText("Length:0 bytes");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Same calculation as lengthWatcher, run on a checkbox click against the current input,
     * because toggling conversion does not change the text and so fires no text event.
     */
    private void updateLength(View v)
    {
        boolean convert = convertCheckBox.isChecked();
        String text = dataInput.getText().toString();
        if (!TextUtils.isEmpty(text))
        {
            if(convert)
            {
                int len = Objects.requireNonNull(Hasher.convertToUtf8(text)).getBytes().length;
                lengthText.setText(String.format("Length:%d (%s) bytes", len, text.getBytes().length));
            }
            else
            {
                lengthText.setText(String.format("Length:%d bytes", text.getBytes().length));
            }
        }
        else
        {
            lengthText.setText("Length:0 bytes");
        }
    }

    /**
     * Sets the format of every row whose value equals the given text. The value is escaped and
     * quoted, so "it's" becomes the condition user_data_value='it''s'.
     */
    public void updateStoredFormat(String value, String format)
    {
        if(tagDatabase.isOpen())
        {
            String condition = "user_data_value=" + DatabaseUtils.sqlEscapeString(value);
            tagDatabase.updateStringValue("user_data", "data_format", format, condition);
        }
    }


    /**
     * Reads the last write settings from the "SDM-prefs" file; if no format is stored, the current
     * selectedFormat is kept.
     */
    public void loadPreferences()
    {
        SharedPreferences sp = getSharedPreferences("SDM-prefs", Context.MODE_PRIVATE);
        selectedFormat = sp.getString("write_userdata_format", selectedFormat);
        tagData = sp.getString("write_userdata_sdm", "");
        offset = sp.getString("write_userdata_offset", "0");
        convertUtf8 = sp.getBoolean("convert_utf8", false);
    }

    /**
     * commit writes synchronously, so the values are stored before the finish() call that follows
     * it.
     */
    public void savePreferences()
    {
        SharedPreferences.Editor spe = getSharedPreferences("SDM-prefs", Context.MODE_PRIVATE).edit();
        spe.putString("write_userdata_format", selectedFormat);
        spe.putString("write_userdata_sdm", tagData);
        spe.putString("write_userdata_offset", offset);
        spe.commit();
    }

    /**
     * Shared by the format and tag-type spinners and told apart by view id. Format positions index
     * dataFormats directly.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if(parent.getId() == ViewIds.format_spinner)
        {
            selectedFormat = dataFormats[position];

            Object[] objArr = new Object[1];
            objArr[0] = selectedFormat;
            AppLog.LOG.logFormat("selected format %s\n", objArr);
        }
        // Skipped for scanner type 32, whose spinner lists tagTypeNames and whose positions would
        // not match mifareTypes.
        if(parent.getId() == ViewIds.tag_type_spinner && scannerType != 32)
        {
            tagType = ScannerConstants.mifareTypes[position];
            // The first Mifare type gets the default hint and every other type gets the
            // alternative hint.
            if (tagType.equalsIgnoreCase(ScannerConstants.mifareTypes[0]))
            {
                tagTypeHint.setText(getString(StringIds.tag_type_hint_default));
            } else {
                tagTypeHint.setText(getString(StringIds.tag_type_hint_other));
            }
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent)
    {
    }

}
