package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.StringIds;
import app.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The tag tools the device settings open for a result (write EPC, write user data, write NDEF). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagToolScreensTest {

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("connected_device_address", "00:11:22:33:44:55")
                .putExtra("connected_device_name", "idChamp-1862 A").putExtra("connected_device_type", 1)).setup().get();
    }

    static String writeEpc(int format, String text) {
        WriteTagActivity screen = open(WriteTagActivity.class);
        ((Spinner) screen.findViewById(ViewIds.formatSpinner)).setSelection(format);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(ViewIds.tagText)).setText(text);
        screen.findViewById(ViewIds.writeTagButton).performClick();
        Screens.draw(screen, "WriteTagActivity");
        return screen.isFinishing() ? shadowOf(screen).getResultIntent()
                .getStringExtra("com.garrobex.serialdevicemanager.bt_message_data") : null;
    }

    @Test
    public void writeEpcReturnsTheEpcInTheChosenFormatAndRefusesWhatItCannotWrite() throws Exception {
        Screens.start();
        assertEquals("0000000000000000ABCD0123", writeEpc(0, "ABCD0123"));
        assertEquals("000000000000000000000ABC", writeEpc(0, "ABC"));  // an odd length is padded
        assertEquals("000000000000000000003132", writeEpc(1, "12"));
        assertEquals("000000000000000000000041", writeEpc(1, "A"));  // a single character
        assertEquals("0000000000000000000000ff", writeEpc(2, "255"));
        assertEquals(null, writeEpc(2, "12a"));  // not a decimal number
        assertEquals(null, writeEpc(0, "XYZ"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());  // "Non-HEX chars"
        assertEquals(null, writeEpc(3, ""));  // HEX-BINARY is taken as typed: empty is refused
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(StringIds.emptyValueError)));
    }

    @Test
    public void writeUserDataReturnsAGoodHexValueDecodedOnceAndRefusesABadOne() throws Exception {
        Screens.start();
        WriteUserDataActivity screen = Robolectric.buildActivity(WriteUserDataActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), WriteUserDataActivity.class).putExtra("connected_device", "Barcode-1")
                .putExtra("tag_type", rfid.scanner.ScannerConstants.mifareTypes[0])).setup().get();
        assertEquals("HEX", ((Spinner) screen.findViewById(ViewIds.format_spinner)).getSelectedItem());
        ((EditText) screen.findViewById(ViewIds.offset_input)).setText("0");
        ((EditText) screen.findViewById(ViewIds.user_data_input)).setText("ZZ");
        screen.findViewById(ViewIds.write_button).performClick();
        assertTrue(ShadowToast.showedToast(screen.getString(StringIds.wrong_data_format)));
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(ViewIds.user_data_input)).setText("4142");
        screen.findViewById(ViewIds.write_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("AB", shadowOf(screen).getResultIntent().getStringExtra("data"));
    }

    static WriteNDEFActivity ndef(int type) {
        WriteNDEFActivity screen = open(WriteNDEFActivity.class);
        ((Spinner) screen.findViewById(ViewIds.typeSpinner)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static EditText field(WriteNDEFActivity screen, int i) {
        return (EditText) ((ViewGroup) screen.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer)
                .getView()).getChildAt(i);
    }

    @Test
    public void writeNdefReturnsTheRecordsTlvBytesAndRefusesAnEmptyField() throws Exception {
        Screens.start();
        WriteNDEFActivity url = ndef(0);
        field(url, 0).setText("https://www.example.com");
        url.findViewById(ViewIds.writeButton).performClick();
        Screens.draw(url, "WriteNDEFActivity_url");
        byte[] tlv = shadowOf(url).getResultIntent().getByteArrayExtra("ndefData");
        byte[] head = {0x03, 0x10, (byte) 0xD1, 0x01, 0x0C, 0x55, 0x02};
        assertArrayEquals(head, Arrays.copyOf(tlv, 7));
        assertEquals("example.com", new String(tlv, 7, 11, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] {(byte) 0xFE, 0}, Arrays.copyOfRange(tlv, 18, tlv.length));

        WriteNDEFActivity email = ndef(5);
        field(email, 0).setText("info@example.com");
        field(email, 1).setText("Hi there");
        email.findViewById(ViewIds.writeButton).performClick();
        tlv = shadowOf(email).getResultIntent().getByteArrayExtra("ndefData");
        NdefMessage message = new NdefMessage(Arrays.copyOfRange(tlv, 2, tlv.length - 2));
        assertEquals("mailto:info@example.com?subject=Hi there", Uri.decode(message.getRecords()[0].toUri().toString()));

        WriteNDEFActivity empty = ndef(0);
        field(empty, 0).setText("");
        empty.findViewById(ViewIds.writeButton).performClick();
        assertFalse(empty.isFinishing());
        assertTrue(ShadowToast.showedToast(empty.getString(StringIds.ndefCreateError)));
    }
}
