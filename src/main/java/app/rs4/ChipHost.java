package app.rs4;

import android.content.Context;

import nfc.config.Rs4ContactlessConfig;

/**
 * What the RS4 and NF2 chip engines need from their scanner. Job results arrive in jobDone keyed
 * by job id: 1 ok, 0 failed, 2 no PACS/config data, 3 card removed, 4 tag info not read, 5 lock not
 * supported, 6 tag type not supported, -13 tag locked.
 */
public interface ChipHost
{
	Context getContext();

	void showMessage(String message);

	void jobDone(int jobId, int result);

	/** The card serial number (hex) read by job 108. */
	void newCSN(String csn);

	void onCardInserted();

	/** The card left the field. */
	void onBusy();

	/** The tag made for the card; null when the card gave no ATR. */
	void onCardData(BasicTag tag);

	void setLastData(String text);

	/** The contactless configuration read by job 105. */
	void onTagDetected(Rs4ContactlessConfig config);

	/** PACS bytes read by jobs 106, 109 and 110. */
	void onResponse(byte[] data);

	void sendRawData(byte[] data);
}
