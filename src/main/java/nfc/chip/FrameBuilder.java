package nfc.chip;

import android.content.Context;

import profiles.ProfileManager;
import profiles.TagEntry;
import rfid.scanner.ScannerHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Frames of the NF4 reader (a TWN4 module in simple protocol mode) and the table of its tag types.
 * A frame is the command's bytes as upper-case hex text ended by CR: the API group, the function
 * number, then the parameters (multi-byte values little-endian). Example: search tag is "050020\r".
 */
public class FrameBuilder {

	/**
	 * The NF4 tag types: the names the tag-type store and NF4PacsSettingsFragment use, and the
	 * reader's type codes. LF codes start at 0x40, HF codes at 0x80; the low five bits of a code
	 * are its bit in the LF or HF mask of the set-tag-types command.
	 */
	static final String[] TAG_TYPE_NAMES = new String[]{
			"LFTAG_EM4102", "LFTAG_HITAG1S", "LFTAG_HITAG2", "LFTAG_EM4150", "LFTAG_AT5555",
			"LFTAG_ISOFDX", "LFTAG_EM4026", "LFTAG_HITAGU", "LFTAG_EM4305", "LFTAG_HIDPROX",
			"LFTAG_TIRIS", "LFTAG_COTAG", "LFTAG_IOPROX", "LFTAG_INDITAG", "LFTAG_HONEYTAG",
			"LFTAG_AWID", "LFTAG_GPROX", "LFTAG_PYRAMID", "LFTAG_KERI", "LFTAG_DEISTER",
			"LFTAG_CARDAX", "LFTAG_NEDAP", "LFTAG_PAC", "LFTAG_IDTECK", "LFTAG_ULTRAPROX",
			"LFTAG_ICT", "LFTAG_ISONAS",
			"HFTAG_MIFARE", "HFTAG_ISO14443B", "HFTAG_ISO15693", "HFTAG_LEGIC", "HFTAG_HIDICLASS",
			"HFTAG_FELICA", "HFTAG_SRX", "HFTAG_NFCP2P", "HFTAG_BLE", "HFTAG_TOPAZ", "HFTAG_CTS"};

	static final int[] TAG_TYPE_CODES = new int[]{
			0x40, 0x41, 0x42, 0x43, 0x44,
			0x45, 0x46, 0x47, 0x48, 0x49,
			0x4A, 0x4B, 0x4C, 0x4D, 0x4E,
			0x4F, 0x50, 0x51, 0x52, 0x53,
			0x54, 0x55, 0x56, 0x57, 0x58,
			0x59, 0x5A,
			0x80, 0x81, 0x82, 0x83, 0x84,
			0x85, 0x86, 0x87, 0x88, 0x89, 0x8A};

	public static int getTagTypeCount() {
		return TAG_TYPE_NAMES.length;
	}

	public static String getTagTypeName(int index) {
		return TAG_TYPE_NAMES[index];
	}

	/**
	 * Readable name of a reader type code, e.g. 0x49 gives "HIDPROX". Unknown codes give the code in
	 * hex.
	 */
	public static String describeTagType(int code) {
		for (int i = 0; i < TAG_TYPE_CODES.length; i++) {
			if (TAG_TYPE_CODES[i] == code) {
				return TAG_TYPE_NAMES[i].substring(6);
			}
		}
		return String.format("%02X", code);
	}

	/**
	 * Number of tag types the store has enabled (entries of the table with enabled 1).
	 */
	public static int countActiveTags(Context context) {
		int count = 0;
		for (TagEntry entry : loadTagEntries(context)) {
			if (entry.getEnabled() == 1 && indexOfType(entry.getTagType()) >= 0) {
				count++;
			}
		}
		return count;
	}

	private static ArrayList<TagEntry> loadTagEntries(Context context) {
		ProfileManager profileManager = ProfileManager.getInstance(context);
		profileManager.load();
		return profileManager.profileStore.getTagEntries();
	}

	private static int indexOfType(String name) {
		for (int i = 0; i < TAG_TYPE_NAMES.length; i++) {
			if (TAG_TYPE_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Builds a frame from command bytes. */
	static byte[] build(int... bytes) {
		StringBuilder sb = new StringBuilder();
		for (int b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		sb.append('\r');
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Command bytes followed by a data array. */
	static byte[] build(int[] head, byte[] data) {
		int[] all = new int[head.length + data.length];
		System.arraycopy(head, 0, all, 0, head.length);
		for (int i = 0; i < data.length; i++) {
			all[head.length + i] = data[i] & 0xFF;
		}
		return build(all);
	}

	/** GetVersionString (00 04), at most 64 characters. Reply: status, length, characters. */
	static byte[] getVersion() {
		return build(0x00, 0x04, 0x40);
	}

	/**
	 * SetTagTypes (05 02) with the LF and HF masks of the tag types the store has enabled. Reply:
	 * status.
	 */
	static byte[] setTagTypes(Context context) {
		int lfMask = 0;
		int hfMask = 0;
		for (TagEntry entry : loadTagEntries(context)) {
			int index = indexOfType(entry.getTagType());
			if (index >= 0 && entry.getEnabled() == 1) {
				int code = TAG_TYPE_CODES[index];
				if (code < 0x80) {
					lfMask |= 1 << (code & 0x1F);
				} else {
					hfMask |= 1 << (code & 0x1F);
				}
			}
		}
		ScannerHandler.log.printf("FrameBuilder.setTagTypes LF %08X HF %08X\n", lfMask, hfMask);
		return build(0x05, 0x02,
				lfMask & 0xFF, (lfMask >> 8) & 0xFF, (lfMask >> 16) & 0xFF, (lfMask >> 24) & 0xFF,
				hfMask & 0xFF, (hfMask >> 8) & 0xFF, (hfMask >> 16) & 0xFF, (hfMask >> 24) & 0xFF);
	}

	/** SearchTag (05 00), at most 32 ID bytes. Reply: status, found, type, bit count, length, ID. */
	static byte[] searchTag() {
		return build(0x05, 0x00, 0x20);
	}

	/** SetRFOff (05 01): ends the search. Reply: status. */
	static byte[] stopSearch() {
		return build(0x05, 0x01);
	}

	/** ISO14443A_GetATQA (12 04). Reply: status, ok, two ATQA bytes. */
	static byte[] getAtqa() {
		return build(0x12, 0x04);
	}

	/** ISO14443A_GetSAK (12 05). Reply: status, ok, SAK. */
	static byte[] getSak() {
		return build(0x12, 0x05);
	}

	/** ICLASS_GetPACBits (11 00), at most 32 bytes. Reply: status, ok, bit count, length, bits. */
	static byte[] getPacBits() {
		return build(0x11, 0x00, 0x20);
	}

	/** MifareClassic_Login (0B 00) with key A. Reply: status, ok. */
	static byte[] mifareLogin(byte[] key, int sector) {
		int[] head = new int[]{0x0B, 0x00};
		byte[] data = new byte[key.length + 2];
		System.arraycopy(key, 0, data, 0, key.length);
		data[key.length] = 0; // key A
		data[key.length + 1] = (byte) sector;
		return build(head, data);
	}

	/** MifareClassic_ReadBlock (0B 01). Reply: status, ok, 16 bytes. */
	static byte[] mifareReadBlock(int block) {
		return build(0x0B, 0x01, block);
	}

	/** MifareClassic_WriteBlock (0B 02) with 16 bytes. Reply: status, ok. */
	static byte[] mifareWriteBlock(int block, byte[] data) {
		return build(new int[]{0x0B, 0x02, block}, data);
	}

	/** MifareUltralight_ReadPage (0C 00). Reply: status, ok, page bytes (4, or 16 from the page on). */
	static byte[] ultralightReadPage(int page) {
		return build(0x0C, 0x00, page);
	}

	/** MifareUltralight_WritePage (0C 01) with 4 bytes. Reply: status, ok. */
	static byte[] ultralightWritePage(int page, byte[] data) {
		return build(new int[]{0x0C, 0x01, page}, data);
	}

	/** ISO15693_ReadSingleBlock (0D 05), buffer of 32 bytes. Reply: status, ok, length, bytes. */
	static byte[] iso15693ReadBlock(int block) {
		return build(0x0D, 0x05, block, 0x20);
	}

	/** ISO15693_WriteSingleBlock (0D 07). Reply: status, ok. */
	static byte[] iso15693WriteBlock(int block, byte[] data) {
		return build(new int[]{0x0D, 0x07, block, data.length}, data);
	}

	/**
	 * ISO15693_GenericCommand (0D 00): WRITE AFI (0x27), high data rate flag, one data byte, buffer
	 * of 32 bytes. Reply: status, ok, length, the tag's answer (its first byte 00 when accepted).
	 */
	static byte[] iso15693WriteAfi(byte afi) {
		return build(0x0D, 0x00, 0x02, 0x27, 0x01, afi & 0xFF, 0x20);
	}

	/** DESFire_SelectApplication (0F 03), environment 0, the NDEF application EE EE 10. Reply: status, ok. */
	static byte[] desfireSelectNdefApplication() {
		return build(0x0F, 0x03, 0x00, 0x10, 0xEE, 0xEE);
	}

	/**
	 * DESFire_ReadData (0F 08), environment 0, the NDEF file (2), offset, length, plain
	 * communication. Reply: status, ok, the bytes.
	 */
	static byte[] desfireReadData(int offset, int length) {
		return build(0x0F, 0x08, 0x00, 0x02, offset & 0xFF, (offset >> 8) & 0xFF, length, 0x00);
	}

	/**
	 * BLEGetGattServerAttributeValue (25 07) of the device name attribute (handle 3), at most 64
	 * bytes: the name and hash text. Reply: status, ok, length, text.
	 */
	static byte[] readHash() {
		return build(0x25, 0x07, 0x03, 0x40);
	}
}
