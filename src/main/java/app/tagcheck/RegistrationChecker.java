/*
 * Decides whether a device identifier, paired with a key string, is accepted, and whether a
 * 16-hex-digit registration code fits a key string. isSupported runs the identifier through
 * TagTypes predicates in a fixed order, and the first match hands it to a KeyVerifier routine or
 * to a fixed answer. detectVariant tries checkCode with modes 2, 1 and 3 in turn. checkCode hashes
 * the key bytes three times with MD5 seeded by a mode-chosen key and compares eight digest values
 * with the code.
 */
package app.tagcheck;

import android.util.Log;

import com.garrobex.genuine.utils.MD5;

import java.util.Arrays;

import logging.Logger2;

public class RegistrationChecker {
    /**
     * Static, so it is shared by every instance: the static initializer sets it, and each
     * constructor call replaces it, so the logger of the most recently built checker is the one
     * held.
     */
    public static Logger2 validator;
    /**
     * Four-int seeds passed to the MD5 constructor and to reset in checkCode.
     */
    private static int[] primaryKey;
    private static int[] secondaryKey;
    private static int[] blankKey;

    static {
        // MD5 seed keys
        RegistrationChecker.primaryKey = new int[] { 0x11111111, 0x22222222, 0x33333333, 0x44444444 };
        RegistrationChecker.secondaryKey = new int[] { 0x55555555, 0x66666666, 0x77777777, 0x88888888 };
        RegistrationChecker.blankKey = new int[] { 0, 0, 0, 0 };
        RegistrationChecker.validator = new Logger2();
    }

    /**
     * Only compared with 3 in the shown code; 3 makes isSupported refuse tag type 4 and the DISTO,
     * iTAG, 1862, 1128 and 1153 families.
     */
    int mode;

    public RegistrationChecker(final Logger2 validator, final int mode) {
        super();
        RegistrationChecker.validator = validator;
        this.mode = mode;
    }

    /**
     * Returns false for a null key or a malformed code instead of throwing; a key string with a
     * non-hex pair still throws from parseInt.
     */
    private boolean checkCode(final int checkMode, final String keyStr, String sambawRegCode) {
        // A 19-character code is read as four dash-separated groups, e.g. 0123-4567-89AB-CDEF
        // becomes 0123456789ABCDEF; at any other length the dashes stay and the pattern test
        // fails.
        if (sambawRegCode != null && sambawRegCode.length() == 19) {
            sambawRegCode=sambawRegCode.replace("-", "");
        }
        // The code must be 16 hex digits, so that all of its 8 bytes are compared.
        if (keyStr == null || sambawRegCode == null || !sambawRegCode.matches("[0-9A-Fa-f]{16}")) {
            return false;
        }
        // Pairs are read left to right, and an odd last character is dropped, e.g. "0A1B2" yields
        // the bytes 0x0A and 0x1B.
        final String desk[] = splitHexPairs(keyStr);
        final String sambawRegCodeDes[] = extractHexPairs(sambawRegCode);
        final short[] hexKeyStr = new short[keyStr.length() / 2];
        for (int j = 0; j < hexKeyStr.length; ++j) {
            hexKeyStr[j] = (short)Integer.parseInt(desk[j], 16);
        }
        // Always 8 values here, because the pattern check admits exactly 16 hex digits.
        final short[] shortcode = new short[sambawRegCodeDes.length];
        for (int j = 0; j < shortcode.length; ++j) {
            shortcode[j] = (short)Integer.parseInt(sambawRegCodeDes[j], 16);
        }

        // Mode 2 selects secondaryKey, and every other mode, 1 and 3 included, keeps primaryKey.
        int[] activKey = primaryKey;
        switch (checkMode) {
            case 2:
                {
                    activKey = secondaryKey;
                    break;
                }
        }

        // Three chained digests: each step hashes the previous result, with reset called on the
        // same seed before the second and third steps; update is given hexKeyStr.length for the
        // first two steps and 8 for the last.
        final MD5 md5 = new MD5(activKey);
        md5.update(hexKeyStr, hexKeyStr.length);
        final short[] fDigest = md5.digest();
        md5.reset(activKey);
        md5.update(fDigest, hexKeyStr.length);
        final short[] secondStepResult = md5.digest();
        md5.reset(activKey);
        md5.update(secondStepResult, 8);
        final short[] firstLine = md5.digest();
        // third byte is shifted down by 5 and wrapped back into 0..255
        firstLine[2] -= 5;
        // E.g. a third value of 3 becomes -2 and is then raised to 254, while 200 simply becomes
        // 195.
        if (firstLine[2] < 0) {
            final short[] array = firstLine;
            final int n = 2;
            array[n] += 256;
        }
        // Only the first eight digest values take part, and Arrays.equals needs them equal in the
        // same order.
        final short[] firstLineShort = new short[shortcode.length];
        System.arraycopy(firstLine, 0, firstLineShort, 0, firstLineShort.length);
        final boolean b = Arrays.equals(shortcode, firstLineShort);
        // Logged on every call, so one detectVariant call may log up to three results.
        Log.d("SioGenuine", "CheckRegistrationCode.Res: " + b);
        return b;
    }

    /**
     * Cuts raw into consecutive two-character strings without checking that they are hex; an odd
     * final character is ignored.
     */
    private static String[] splitHexPairs(final String raw) {
        final String ret[] = new String[raw.length() / 2];
        for (int j = 0; j < ret.length; ++j) {
            ret[j] = String.format("%c%c", raw.charAt(j * 2), raw.charAt(j * 2 + 1));
        }
        return ret;
    }

    /**
     * E.g. "0A-1B" is filtered to "0A1B" and returned as ["0A", "1B"].
     */
    private static String[] extractHexPairs(final String vokatus) {
        final int len = vokatus.length();
        String hex = "";
        int j = 0;
        while (j < len) {
            final char ch = vokatus.charAt(j);
            // checkCode hands over only hex digits, 16 of them; any other character would be
            // skipped before pairing, and an odd leftover hex digit ignored.
            if (Character.isDigit(ch) || ('A' <= ch && ch <= 'F') || ('a' <= ch && ch <= 'f')) {
                hex += ch;
            }
            ++j;
        }
        final String ret[] = new String[hex.length() / 2];
        for (int k = 0; k < ret.length; ++k) {
            ret[k] = String.format("%c%c", hex.charAt(k * 2), hex.charAt(k * 2 + 1));
        }
        return ret;
    }

    /**
     * Returns the first mode in the order 2, 1, 3 whose check passes, or 0; null arguments give 0,
     * because checkCode rejects them.
     */
    public int detectVariant(final String snrSb, final String regKeySb) {
        if (this.checkCode(2, snrSb, regKeySb)) {
            return 2;
        }
        if (this.checkCode(1, snrSb, regKeySb)) {
            return 1;
        }
        if (this.checkCode(3, snrSb, regKeySb)) {
            return 3;
        }
        return 0;
    }

    /**
     * For any tag type but 4, the identifier in codeSb picks the check, and the first matching
     * branch decides; codeSc3070 is read only for KDC20/KDC300 identifiers.
     */
    public boolean isSupported(final String snrSb, final String codeSb, final int tagType, final String codeSc3070) {
        boolean isSupported = this.mode != 3;
        switch (tagType) {
            // Type 4 is decided by mode alone, without looking at either string.
            case 4: {
                return this.mode != 3;
            }
            case 1:
            default: {
                // An empty or null identifier is refused before any predicate runs.
                if (codeSb == null || codeSb.length() == 0) {
                    return false;
                }
                if (TagTypes.isDisto(codeSb)) {
                    return this.mode != 3;
                }
                // BlueSnap without RTS is accepted with no code check, even in mode 3; BlueSnap
                // with RTS goes on to the index-2 checksum further down.
                if (TagTypes.isBlueSnapNotRts(codeSb)) {
                    isSupported = true;
                    break;
                }

                if (TagTypes.isItag(codeSb)) {
                    return this.mode != 3;
                }
                // isS3 skips identifiers containing RS3, so e.g. RS3-100 reaches isRs3 below,
                // while S3-100 is refused here.
                if (TagTypes.isS3(codeSb) || TagTypes.isWiEx(codeSb)) {
                    return false;
                }
                // The first argument picks the verifyIndexedChecksum variant; several families
                // share indices 0, 2 and 3.
                if (TagTypes.isSnfOrBbnPrefix(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(0, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isSuhOrBulPrefix(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(0, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isUslOrSu2Prefix(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(0, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isRs3(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(1, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isDb9(codeSb) || TagTypes.isBlueSnapRts(codeSb) || TagTypes.isRsa(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(2, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isEuaLike(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(3, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isRs4(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(3, snrSb, codeSb);
                    break;
                }
                if (TagTypes.is1862(codeSb)) {
                    // Mode 3 is checked before the checksum, so in that mode the code is never
                    // verified.
                    if (this.mode == 3) {
                        return false;
                    }
                    isSupported = KeyVerifier.verifyIndexedChecksum(4, snrSb, codeSb);
                    break;
                }

                if (TagTypes.isGps(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(5, snrSb, codeSb);
                    break;
                }


                if (TagTypes.isNf2(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(6, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isDx1(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(7, snrSb, codeSb);
                    break;
                }

                if (TagTypes.isEub4(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(10, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isNf4(codeSb)) {
                    isSupported = KeyVerifier.verifyIndexedChecksum(11, snrSb, codeSb);
                    break;
                }
                if (TagTypes.isIdChampRs3(codeSb)) {
                    isSupported = KeyVerifier.verifyIdChamp(snrSb, codeSb);
                    break;
                }

                // These two families need no code check; the mode alone decides.
                if (TagTypes.is1128(codeSb) || TagTypes.is1153(codeSb)) {
                    isSupported = this.mode != 3;
                    break;
                }

                if (TagTypes.isTypeSuh(codeSb)) {
                    isSupported = KeyVerifier.verifyUhfCode(snrSb, codeSb);
                    break;
                }
                if (TagTypes.isTypeSnf(codeSb)) {
                    isSupported = KeyVerifier.verifyNiOrHf(snrSb, codeSb);
                    break;
                }
                if (TagTypes.isTypeEua(codeSb)) {
                    isSupported = KeyVerifier.verifyScanfobQ(snrSb, codeSb);
                    break;
                }
                if (TagTypes.isScanfobI(codeSb)) {
                    isSupported = KeyVerifier.verifyScanfobI(snrSb, codeSb);
                    break;
                }
                if (TagTypes.isCs3070(codeSb)) {
                    isSupported = KeyVerifier.verifyScanfobCode(snrSb, codeSb);
                    break;
                }
                if (TagTypes.isScanfobPlainModel(codeSb) || TagTypes.isScanfobJ(codeSb)) {
                    isSupported = KeyVerifier.verifyScanfobJ(snrSb, codeSb);
                    break;
                }

                if (TagTypes.isRestock(codeSb)) {
                    isSupported = KeyVerifier.verifyRestockCode(snrSb, codeSb);
                    break;
                }

                // Verifies codeSc3070 rather than the identifier itself.
                if (TagTypes.isKdc20(codeSb)) {
                    isSupported = KeyVerifier.verifyIdCode(snrSb, codeSc3070);
                    break;
                }

                if (TagTypes.isVWand(codeSb)) {
                    isSupported = true;
                    break;
                }
                // An identifier that matches no predicate is refused.
                isSupported = false;
                break;
            }
        }
        return isSupported;
    }


}
