package app.device.config;

/**
 * Plain flag holder for the scan parameters shared by all devices; each instance starts with the
 * battery shown and vibrate on scan, with an empty scan sound, and without auto reconnect or the
 * secondary and feedback flags.
 */
public class DownloadOptions {

	public boolean showBattery = true;
	public boolean autoReconnect = false;
	public boolean vibrateOnScan = true;
	public boolean secondaryFlag = false;
	public String soundOnScan = "";
	public boolean feedbackEnabled = false;

}
