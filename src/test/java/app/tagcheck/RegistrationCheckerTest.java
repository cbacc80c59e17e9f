package app.tagcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.genuine.utils.MD5;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class RegistrationCheckerTest {
    static final String DEVICE_ID = "0123456789ABCDEF0123456789ABCDEF";

    static String md5(String text) {
        MD5 md5 = new MD5(new int[] {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476});
        short[] data = new short[text.length()];
        for (int i = 0; i < data.length; i++) data[i] = (short) text.charAt(i);
        md5.update(data, data.length);
        StringBuilder hex = new StringBuilder();
        for (short b : md5.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void theCodeHashIsMd5FromTheGivenState() {
        // RFC 1321 test suite, with the standard initial state
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void aReaderFamilyThatNeedsNoCodeIsGenuineAndOneThatNeedsACodeIsNot() {
        RegistrationChecker checker = new RegistrationChecker(new Logger2(), 4);
        assertTrue(checker.isSupported(DEVICE_ID, "BlueSnapSP-1234", 1, ""));
        assertTrue(checker.isSupported(DEVICE_ID, "idChamp-1128", 1, ""));
        assertFalse(checker.isSupported(DEVICE_ID, "Scanfob-2006", 1, ""));
        assertFalse(checker.isSupported(DEVICE_ID, "RS4-LE 1234", 1, ""));
        assertFalse(checker.isSupported(DEVICE_ID, "", 1, ""));
        // the restricted mode refuses even the families that need no code
        assertFalse(new RegistrationChecker(new Logger2(), 3).isSupported(DEVICE_ID, "idChamp-1128", 1, ""));
    }
}
