package app.device.config;

/**
 * The SDM's common settings, held by DeviceRegistry. AppLog.loadPreferences fills them from the
 * default shared preferences and savePreferences writes them back; the starting values are the
 * same defaults those preferences use.
 */
public class DeviceSettings {

    public boolean soundOnScan = false;
    public String soundFileOnScan = "";
    public boolean soundOnScanPresent = false;
    public String soundFileOnScanPresent = "";
    public boolean autoReconnect = false;
    public boolean enableBattery = true;
    public boolean vibrateOnScan = true;
    public boolean alarmOutOfRange = false;
    public boolean alarmOutOfRangeSoundEnabled = false;
    public String alarmOutOfRangeSound = "";
    public boolean alarmOutOfRangeVibrate = false;
    public boolean launchAppForScanData = true;
    public boolean scanAndConnectLastDevice = false;
    public boolean secondaryFlag = false;
    public boolean triggersSupported = false;

}
