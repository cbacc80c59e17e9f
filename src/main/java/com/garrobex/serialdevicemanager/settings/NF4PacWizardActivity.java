/*
 * Works out where a card's decimal badge number sits inside its raw PAC bits, and saves that
 * position as a per-bit-length format in the profile. Raw data arrives from a local broadcast
 * while the screen is resumed, or is typed after ticking the edit box. The Check button runs
 * verifyBadgeData to set start_bit and bit_count. The Apply button passes those, with the bit
 * length parsed from the card-type label, to saveProfile, which then finishes the activity. When
 * the screen opens for a connected device whose user data posting format is not ndefModes[0], a
 * dialog first switches that setting to ndefModes[0].
 */
package com.garrobex.serialdevicemanager.settings;

import rfid.scanner.ScannerConstants;
import rfid.scanner.ScanSettings2;

import app.MainBroadcastActivity;
import app.MenuIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import app.bluetooth.ToastUtil;

import profile.ProfileFormat;
import profile.ProfileManager;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class NF4PacWizardActivity extends MainBroadcastActivity {
    EditText edt_raw;
    EditText edt_dec;
    TextView txt_status;
    TextView card_type_txt;
    Button btn_check;
    Button btn_apply;
    /**
     * start_bit and bit_count stay -1 until verifyBadgeData finds a match or the leading-zero
     * dialog widens it, and applyProfile refuses to save while either is negative.
     */
    int start_bit = -1;
    int bit_count = -1;
    /**
     * Static so isActivityForeground can be asked without an instance; it is true between onResume
     * and onPause.
     */
    private static boolean isForeground = false;

    /**
     * Needs at least one hex digit and nothing else, so a prefix, a sign or spaces get the raw
     * input rejected before BigInteger parsing.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("\\p{XDigit}+");
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Handles 'raw_pac_data_event' broadcasts. The 'raw_pac' extra is either 'type,raw' or raw
     * alone; for example '26-bit,2004F1A' shows 'Card Type: 26-bit' and puts 2004F1A in the raw
     * field.
     */
    private BroadcastReceiver pacReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pacData = intent.getStringExtra("raw_pac");
            if (null != pacData) {
                String[] spl = pacData.split(",");
                // Any part count other than two, including three or more, hides the type label and
                // keeps only the first part as raw data.
                if (spl.length == 2) {
                    card_type_txt.setVisibility(View.VISIBLE);
                    card_type_txt.setText("Card Type: " + spl[0]);
                    edt_raw.setText(spl[1]);
                } else {
                    card_type_txt.setVisibility(View.GONE);
                    edt_raw.setText(spl[0]);
                }
            }
        }
    };

    /**
     * Reloads the profile before editing, so the save writes over the latest stored copy. Every
     * format whose id equals bit_type gets the new start bit and bit count, and the profile is
     * saved after each one. Only when none matches is a new format added with 'bit_count' and
     * 'start_bit' params. finish() runs at the end whichever branch was taken.
     */
    private void saveProfile(int bit_type, int start_bit, int bit_count) {
        AppLog.LOG.logFormat("NF4PacWizardActivity bitType %d, startBit %d, bitCount %d\n", bit_type, start_bit, bit_count);
        ProfileManager profileManager = ProfileManager.getInstance(this);
        profileManager.loadProfile();
        ArrayList<ProfileFormat> formats = profileManager.profile.getFormats();
        if (formats != null) {
            if (formats.size() > 0) {
                boolean update_exist = false;
                for (int i = 0; i < formats.size(); i++) {
                    if (formats.get(i).getFormatId() == bit_type) {
                        AppLog.LOG.logLine("NF4PacWizardActivity saveProfile update exist\n");
                        formats.get(i).setBitCount(bit_count);
                        formats.get(i).setStartBit(start_bit);
                        profileManager.saveProfile();
                        ToastUtil.show(this, "PAC Profile " + bit_type + "-bit updated", Toast.LENGTH_LONG);
                        update_exist = true;
                        AppLog.LOG.logLine("NF4PacWizardActivity profiler updated\n");
                    }
                }
                if (!update_exist) {
                    AppLog.LOG.logLine("NF4PacWizardActivity saveProfile addNew\n");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("bit_count", String.valueOf(bit_count));
                    params.put("start_bit", String.valueOf(start_bit));
                    ProfileFormat pf = new ProfileFormat(bit_type, params);
                    profileManager.addFormat(pf);
                    profileManager.saveProfile();
                    ToastUtil.show(this, "PAC Profile " + bit_type + "-bit added", Toast.LENGTH_LONG);

                }
            }
        }
        finish();
    }

    /**
     * The bit type comes from the digits between the last space and "-bit" in the type label, e.g.
     * "Card Type: 26-bit" gives 26. If they don't parse, nothing is saved and an error is shown.
     */
    private void applyProfile(View view) {
        if (!TextUtils.isEmpty(card_type_txt.getText().toString())) {
            String card_type = card_type_txt.getText().toString();
            int bits_index = card_type.indexOf("-bit");
            // A bits_index of at least 2 asks for two characters before '-bit'. A label without
            // '-bit', or with less before it, does nothing and shows no message.
            if (bits_index >= 2) {
                if (start_bit >= 0 && bit_count >= 0) {
                    // lastIndexOf returns -1 when there is no space, so the slice then starts at
                    // index 0.
                    String bit_text = card_type.substring(card_type.lastIndexOf(' ', bits_index) + 1, bits_index);
                    try {
                        int bit_type = Integer.parseInt(bit_text);
                        saveProfile(bit_type, start_bit, bit_count);
                    } catch (NumberFormatException ex) {
                        txt_status.setVisibility(View.VISIBLE);
                        txt_status.setTextColor(Color.RED);
                        txt_status.setText("Card type not correct!");
                    }
                } else {
                    txt_status.setVisibility(View.VISIBLE);
                    txt_status.setTextColor(Color.RED);
                    txt_status.setText("Start bit or bit count not correct!");

                }
            }
        }
    }

    private void onRawEditToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            edt_raw.setEnabled(true);
            edt_raw.setFocusable(true);
            edt_raw.setFocusableInTouchMode(true);
        } else {
            edt_raw.setEnabled(false);
            edt_raw.setFocusable(false);
        }
    }

    /**
     * The dialog and which arguments are unused; Ok always writes the posting format for the
     * address given to showUserDataNotice.
     */
    private void onApplyConfirmed(String address, DialogInterface dialog, int which) {
        disableUserDataPost(address);
    }

    /**
     * Counts the '0' characters directly before idx, scanning backwards and stopping at the first
     * other character. For '00110' with idx 2 it checks indexes 1 and 0 and returns 2; idx 0
     * returns 0.
     */
    private static int countLeadingZeros(String input, int idx) {
        if (null != input) {
            AppLog.LOG.logFormat("NF4PacWizardActivity calculateLeadingZeroBeforeIndex: %s[%d] ind:%d\n", input, input.length(), idx);
        }
        int leadingZeros = 0;
        for (int i = idx - 1; i >= 0; i--) {
            if (input.charAt(i) == '0') {
                leadingZeros++;
            } else {
                break;
            }
        }
        AppLog.LOG.logFormat("NF4PacWizardActivity calculateLeadingZeroBeforeIndex res: %d\n", leadingZeros);
        return leadingZeros;
    }

    /**
     * Offers a wider match that takes in the zeros before the found bits: the start moves back by
     * leadingZeros and the length grows by the same amount. Cancel keeps start_bit and bit_count
     * as verifyBadgeData set them; Apply replaces them and updates the status text.
     */
    private void showApplyMatchDialog(int start, int length, int leadingZeros) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Note");
        builder.setMessage("PAC wizard found also matching with start bit: " + (start - leadingZeros) + " ,bit count: " + (length + leadingZeros) + " .Do you want to apply it?").setCancelable(false).setNegativeButton("Cancel", null).setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                bit_count = length + leadingZeros;
                start_bit = start - leadingZeros;
                txt_status.setText("Start bit: " + start_bit + ", bit length: " + bit_count);
            }
        });
        builder.create().show();
    }

    /**
     * Converts the hex to a zero-padded bit string and the decimal to its shortest binary form.
     * The first place the decimal bits occur becomes the start bit. Each failed check shows a red
     * status and hides Apply.
     */
    private void verifyBadgeData(View view) {
        if (TextUtils.isEmpty(edt_dec.getText()) || TextUtils.isEmpty(edt_raw.getText())) {
            txt_status.setVisibility(View.VISIBLE);
            txt_status.setTextColor(Color.RED);
            txt_status.setText("Please enter correct data");
            btn_apply.setVisibility(View.GONE);
            return;
        }
        String input_data = edt_raw.getText().toString();
        if (!isHexString(input_data)) {
            txt_status.setVisibility(View.VISIBLE);
            txt_status.setTextColor(Color.RED);
            txt_status.setText("Please enter correct hex data");
            btn_apply.setVisibility(View.GONE);
            return;
        }

        long longValue;
        try {
            AppLog.LOG.logFormat("NF4PacWizardActivity btnCloneId.setOnClickListener: edt_dec:%s  edt_raw:%s\n", edt_dec.getText().toString(), edt_raw.getText());
            // Parsed base 10 into a long; an empty or non-numeric entry, or one outside the long
            // range, lands in the catch.
            longValue = Long.parseLong(edt_dec.getText().toString(), 10);
        } catch (NumberFormatException e) {
            txt_status.setVisibility(View.VISIBLE);
            txt_status.setTextColor(Color.RED);
            txt_status.setText("Please enter correct dec data");
            btn_apply.setVisibility(View.GONE);
            return;
        }
        // A decimal of -1 leaves the status unchanged and shows no message.
        if (longValue != -1) {
            // Example: raw '0A' gives '00001010' and decimal 5 gives '101'; indexOf finds it at 4,
            // so the start bit is 4 and the length 3.
            String input = toPaddedBinary(edt_raw.getText().toString());
            String dec = Long.toBinaryString(longValue);
            // The raw bits must be strictly longer than the decimal bits, so equal lengths are
            // rejected too.
            if (input.length() <= dec.length()) {
                txt_status.setVisibility(View.VISIBLE);
                txt_status.setTextColor(Color.RED);
                txt_status.setText("Please enter correct data (hex data is less then dec data)");
                btn_apply.setVisibility(View.GONE);

            } else {
                int ind = input.indexOf(dec);
                // Only -1 counts as not found; a match at index 0 is valid.
                if (ind >= 0) {
                    start_bit = ind;
                    bit_count = dec.length();
                    txt_status.setVisibility(View.VISIBLE);
                    txt_status.setTextColor(Color.GREEN);
                    txt_status.setText("Start bit: " + start_bit + ", bit length: " + bit_count);
                    // Apply is shown only when the card type label has text. In the example, the
                    // four '0's before index 4 give leadingZerosBefore 4, so the dialog offers
                    // start bit 0 and bit count 7.
                    if (!TextUtils.isEmpty(card_type_txt.getText().toString()) && start_bit != -1 && bit_count != -1) {
                        btn_apply.setVisibility(View.VISIBLE);
                        int leadingZerosBefore = countLeadingZeros(input, ind);
                        if (leadingZerosBefore > 0) {
                            showApplyMatchDialog(ind, dec.length(), leadingZerosBefore);
                        }
                    }
                } else {
                    txt_status.setVisibility(View.VISIBLE);
                    txt_status.setTextColor(Color.RED);
                    txt_status.setText("Match not found. Verify badge number entered");
                    btn_apply.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * For example, '0F' becomes '1111' from BigInteger and then '00001111'. The input must be
     * non-empty hex, or BigInteger throws NumberFormatException.
     */
    public static String toPaddedBinary(String hex) {
        // Convert hex to binary string
        String temp = new BigInteger(hex, 16).toString(2);
        // Pad with leading zeros to four bits per hex digit
        // Multiply the length of hex string by 4 because each hex character corresponds to 4 bits
        int paddedLength = hex.length() * 4;
        // Formatting right-aligns the bits in a field of paddedLength characters, and replacing
        // the spaces with '0' turns that into zero padding.
        return String.format("%" + paddedLength + "s", temp).replace(" ", "0");
    }

    private boolean isHexString(String input) {
        return HEX_PATTERN.matcher(input).matches();
    }

    /**
     * Shown when the device's userDataPostingFormat isn't ndefModes[0]. It can't be cancelled, and Ok writes
     * ndefModes[0] through disableUserDataPost.
     */
    private void showUserDataNotice(String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("'PAC WIZARD' used so 'User Data Post' was set to OFF").setCancelable(false).setNegativeButton("Ok", (dialog, which) -> onApplyConfirmed(address, dialog, which));
        builder.create().show();
    }


    public static boolean isActivityForeground() {
        return isForeground;
    }


    /**
     * Looks the address up in the primary device list before touching settings. An unknown address
     * only shows a toast, and a null AppLog instance does nothing.
     */
    void disableUserDataPost(String address) {
        AppLog appLog = InstanceHolder.getInstance();
        if (appLog != null) {
            // 1. Найти устройство в списке
            SioDevice device = (SioDevice) appLog.getPrimaryDeviceList().get(address);
            if (device != null) {
                // 2. Получить текущие настройки сканирования
                ScanSettings2 currentSettings = appLog.getScannerSettings(address);

                // 3. Изменить только нужное поле (пример для userDataPostingFormat)
                currentSettings.userDataPostingFormat = ScannerConstants.ndefModes[0]; // Новое значение
                // 4. Сохранить изменения
                appLog.saveScannerSettings(address, currentSettings);
            } else {
                ToastUtil.show(this, "Unknown device", Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MenuIds.menuC);
        // With no 'connected_device_address' extra, or no settings for it, the posting-format
        // check is skipped.
        String connectionAddress = getIntent().getStringExtra("connected_device_address");
        if (null != connectionAddress) {
            AppLog appLog = InstanceHolder.getInstance();
            if (appLog != null) {
                ScanSettings2 settings = appLog.getScannerSettings(connectionAddress);
                if (null != settings && !settings.userDataPostingFormat.equals(ScannerConstants.ndefModes[0])) {
                    showUserDataNotice(connectionAddress);
                }
            }
        }
        edt_raw = findViewById(ViewIds.viewR0);
        // The raw field starts read-only, and only the checkbox handler makes it editable, so by
        // default it is filled by the broadcast receiver.
        edt_raw.setEnabled(false);
        edt_raw.setFocusable(false);
        CheckBox cb_edit_raw = findViewById(ViewIds.viewd0);
        cb_edit_raw.setOnCheckedChangeListener((buttonView, isChecked) -> onRawEditToggled(buttonView, isChecked));
        edt_dec = findViewById(ViewIds.viewP0);
        txt_status = findViewById(ViewIds.viewx1);
        card_type_txt = findViewById(ViewIds.viewZ0);
        btn_check = findViewById(ViewIds.viewo);
        btn_apply = findViewById(ViewIds.viewy);

        btn_apply.setOnClickListener(view -> applyProfile(view));
        btn_check.setOnClickListener(view -> verifyBadgeData(view));
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so raw PAC broadcasts reach the form only while
        // the screen is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pacReceiver);
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(pacReceiver, new IntentFilter("raw_pac_data_event"));
        isForeground = true;
        super.onResume();
    }

}
