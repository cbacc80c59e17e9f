/*
 * Holds the in-memory list of known devices and mirrors each change into DeviceDatabase, notifying
 * listeners through CallbacksSender after list-level changes. One shared instance is built on
 * first use. Construction loads the devices, cleans stored BLE names and USB addresses, writes
 * pending session times and then zeroes them. Most setters look a device up by address, do nothing
 * for an unknown one, and update the object before the matching database column. Common scan flags
 * live in commonScanParams and scanSettings and are copied onto each device's ScanSettings2.
 */
package app.device.config;

import app.ble.BleCommand;
import app.bluetooth.DeviceList;

import app.usbserial.UsbDeviceUtils;

import android.content.Context;
import android.util.Log;

import java.util.Collections;

import rfid.scanner.ScanSettings2;
import rfid.scanner.ScannerHandler;

public class DeviceRegistry {

    DeviceDatabase database;
    DeviceList devices;

    private DeviceList displayedDevices = new DeviceList();
    DownloadOptions commonScanParams;
    DeviceSettings scanSettings;

    private static DeviceRegistry instance = null;

    /**
     * The sync runs before the reset so session times reach the database before
     * resetConnectionTimes zeroes them.
     */
    private DeviceRegistry() {
        Log.d("SerialDeviceManager", "DeviceListSingleton()");
        devices = new DeviceList();
        database = new DeviceDatabase();
        commonScanParams = new DownloadOptions();
        scanSettings = new DeviceSettings();
        loadDevicesFromDb();
        updateLastConnectionWithSession();
        resetConnectionTimes();
    }

    /**
     * An address without "0x" is replaced by a PID/VID string built from two fixed numbers passed
     * through UsbDeviceUtils.toHex. An address containing "0x" is returned unchanged.
     */
    private String fallbackAddress(String addr) {
        if (!addr.contains("0x")) {
            // prepare protocol id.
            int nPID = Integer.valueOf("28576").intValue();
            int nVID = Integer.valueOf("1027").intValue();
            String strPid = UsbDeviceUtils.toHex(nPID);
            String strVid = UsbDeviceUtils.toHex(nVID);
            addr = String.format("PID:%s\nVID:%s", strPid, strVid);
        }
        return addr;
    }

    public static DeviceRegistry getInstance() {
        if (instance == null) {
            Log.d("SerialDeviceManager", "DeviceListSingleton. ourInstance == null");
            instance = new DeviceRegistry();
        } else {
            Log.d("SerialDeviceManager", "DeviceListSingleton. ourInstance != null");
        }
        return instance;
    }

    /**
     * Whatever the flag's value, any existing instance is deinitialised and dropped, and a fresh
     * one is built and returned.
     */
    public static DeviceRegistry getInstance(boolean bCreate) {
        if (instance != null) {
            Log.d("SerialDeviceManager", "bCreate.deinit. ourInstance != null");
            instance.deinit(null);
            instance = null;
        }
        Log.d("SerialDeviceManager", "bCreate ");
        instance = new DeviceRegistry();
        return instance;
    }

    /**
     * Replaces the list with the database contents, then repairs or drops entries before deriving
     * the common flags.
     */
    private void loadDevicesFromDb() {
        devices.clear();
        devices = database.getAllDevices();
        // cleanup
        SioDevice dv;
        // The loop walks backward so that removing an entry does not shift entries still to be
        // visited.
        for (int i = devices.size() - 1; i >= 0; i--) {
            dv = (SioDevice) devices.get(i);
            if (dv.getChannel() == 8) {
                fixBleName(dv);
            }
            String address = dv.getAddress();
            // An entry with an empty address is removed from both the list and the database.
            if (address.equals("")) {
                devices.removeByAddress(address);
                database.deleteDevice(address);
            }

            // A type 4 device whose address lacks "0x" gets the fallback address, which
            // updateAddress writes to the object and the database.
            if (dv.getDeviceType() == 4) {
                if (!dv.getAddress().contains("0x")) { // detect proper usb address
                    String prevAddr = dv.getAddress();
                    String newAddr = fallbackAddress(prevAddr);
                    updateAddress(prevAddr, newAddr);
                }
            }
        }
        // take the common params from the first device
        if (devices.size() > 0) {
            dv = (SioDevice) devices.get(0);
            if (dv != null) {
                // Only the first device's settings seed the common flags. If that device has null
                // settings, the DownloadOptions defaults remain.
                ScanSettings2 settings = dv.getScanSettings();
                if (settings != null) {
                    commonScanParams.autoReconnect = settings.autoReconnect;
                    commonScanParams.showBattery = settings.showBattery;
                    commonScanParams.vibrateOnScan = settings.vibrateOnScan;
                    commonScanParams.soundOnScan = settings.soundOnScan;
                }
            }
        }
        String strPreDeviceList = String.format("SDM.loadDevicesFromDb: %d\n", devices.size());
        for (int i = 0; i < devices.size(); i++) {
            strPreDeviceList = strPreDeviceList + String.format("%d. Addr:%s Active:%B DevType:%d BleType:%d Name:%s BleName:%s \n", i + 1, ((SioDevice) devices.get(i)).getAddress(),
                    ((SioDevice) devices.get(i)).isConnected(), ((SioDevice) devices.get(i)).getDeviceType(), ((SioDevice) devices.get(i)).getChannel(), ((SioDevice) devices.get(i)).getName(), ((SioDevice) devices.get(i)).getDisplayName());
        }
        AppLog.LOG.printf("%s\n", strPreDeviceList);
    }

    // in this method we need to:
    // 1- find device
    // 2- add it to devices list
    // 3- add it to db
    public boolean addDevice(SioDevice dev) {
        if (dev == null)
            return false;

        String strAddr = dev.getAddress();
        if (strAddr == null || strAddr.length() <= 0)
            return false;

        // Duplicates are detected against the database, not the in-memory list. A known address
        // returns false and changes nothing.
        SioDevice found = database.getDevice(strAddr);
        if (found != null)
            return false;

        // The common flags are applied before updateDefaultValues and before the insert, so the
        // device is inserted with them already set.
        applyCommonParams(dev, commonScanParams);
        dev.updateDefaultValues();

        devices.add(dev);

        database.insertDevice(dev);

        AppLog.LOG.printf("DeviceListSingleton.addDevice[%s] %s\n", strAddr, dev.getName());
        CallbacksSender.getInstance().sendDeviceListUpdated();
        return true;
    }

    public void removeDevice(String strAddress) {
        // remove device by address from list and database and update views.
        AppLog.LOG.printf("DeviceListSingleton.deleteDevice[%s]\n", strAddress);
        devices.removeByAddress(strAddress);
        database.deleteDevice(strAddress);
        CallbacksSender.getInstance().sendDeviceListUpdated();
    }

    /**
     * Returns addresses, not device objects, for connected devices whose state timestamp is
     * neither 0 nor Long.MAX_VALUE.
     */
    public DeviceList getConnectedAddresses() {
        DeviceList connectedDevs = new DeviceList();
        copyActiveDevices(connectedDevs);
        DeviceList _devs = new DeviceList();
        for (int i = 0; i < connectedDevs.size(); i++) {
            long timeValue = ((SioDevice) connectedDevs.get(i)).getStateTimestamp();
            if (timeValue != Long.MAX_VALUE && timeValue != 0)
                _devs.add(((SioDevice) connectedDevs.get(i)).getAddress());
        }
        return _devs;
    }

    public DeviceSettings getSettings() {
        return scanSettings;
    }

    public DownloadOptions getCommonParams() {
        return commonScanParams;
    }

    /**
     * Collects devices in state 3 and sorts them by their natural ordering. A null list yields an
     * empty result.
     */
    public DeviceList getGroupDevices() {
        DeviceList groupDevices = new DeviceList();
        if (devices != null) {
            for (Object item : devices) {
                SioDevice d = (SioDevice) item;
                if (d.getState() == 3) {
                    groupDevices.add(d);
                }
            }
            Collections.sort(groupDevices);
        }
        return groupDevices;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public SioDevice getDevice(int index) {
        if (index >= 0 && index < devices.size())
            return (SioDevice) devices.get(index);
        return null;
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public SioDevice getDeviceByAddress(String address) {
        return (SioDevice) devices.get(address);
    }

    public DeviceList getDeviceList() {
        return devices;
    }

    /**
     * Keeps connected devices whose last-data time is neither 0 nor Long.MAX_VALUE and whose state
     * is neither 2 nor 3.
     */
    public DeviceList getRecentDevices() {
        DeviceList _devs = new DeviceList();

        DeviceList connectedDevs = new DeviceList();
        // get only connected devices.
        copyActiveDevices(connectedDevs);
        int sz = connectedDevs.size();
        for (int i = 0; i < sz; i++) {
            SioDevice dv = (SioDevice) connectedDevs.get(i);
            long timeValue = dv.getLastDataTime();
            long st = dv.getState();
            if (timeValue == Long.MAX_VALUE || timeValue == 0)
                continue;
            if (st == 2 || st == 3)
                continue;
            _devs.add(dv);
        }
        return _devs;
    }

    /**
     * An unknown address counts as not in use.
     */
    public boolean isInUse(String strAddress) {
        SioDevice dv = (SioDevice) devices.get(strAddress);
        if (dv != null) {
            return dv.isConnected();
        }
        return false;
    }

    public void setPairedList(DeviceList devices2) {
        displayedDevices = devices2;
    }

    /**
     * Only a known address changes anything. The flag is stored in memory and in the database, and
     * listeners are notified.
     */
    public void setSelected(String strAddress, boolean bVal) {
        SioDevice dv = (SioDevice) devices.get(strAddress);
        if (dv != null) {
            dv.setConnected(bVal);
            database.updateActive(strAddress, bVal);
            CallbacksSender.getInstance().sendDeviceListUpdated();
        }
    }

    /**
     * Returns 0 on success and 21 when the address is unknown. setRawMode uses the same codes.
     */
    public int setKeyboardMode(String strAddress, boolean bVal) {
        SioDevice dv = (SioDevice) devices.get(strAddress);
        if (dv != null) {
            dv.setSettingsFlag(bVal);
            database.updateKeyboardMode(strAddress, bVal);
            return 0;
        }
        return 21;
    }

    /**
     * The type goes into the device's settings, its scanner code and the database, in that order.
     */
    public void setBleServiceType(String strAddress, int type) {
        SioDevice dv = (SioDevice) devices.get(strAddress);
        if (dv != null) {

            AppLog.LOG.printf("DeviceListSingleton.setBleServiceType [%s]%s: %d\n", strAddress, dv.getName(), type);

            dv.getScanSettings().bleServiceType = type;
            dv.setScannerCode(type);
            database.updateBleServiceType(strAddress, type);
        }
    }

    public void setBluetoothType(String strAddress, int mode) {
        SioDevice dv = (SioDevice) devices.get(strAddress);
        if (dv != null) {
            dv.setConnState(mode);
            database.updateDeviceBtType(strAddress, mode);
        }
    }

    public int setRawMode(String strAddress, boolean bFlag) {
        SioDevice dv = (SioDevice) devices.get(strAddress);
        if (dv != null) {
            dv.setSettingsActive(bFlag);
            database.updateRawMode(strAddress, bFlag);
            return 0;
        }
        return 21;
    }

    public void setSerialNumber(String strAddress, String strName) {
        SioDevice dv = (SioDevice) devices.get(strAddress);
        if (dv != null) {
            dv.setModel(strName);
            database.updateDeviceSn(strAddress, strName);
        }
    }

    /**
     * <p>Update device address</p>
     *
     * @param oldAddr - old address
     * @param newAddr - new address
     */
    public void updateAddress(String oldAddr, String newAddr) {

        // An unknown device or an empty or null new address leaves everything unchanged, though
        // the call is still logged.
        SioDevice dev = getDeviceByAddress(oldAddr);
        if (dev != null) {
            dev.getAddress();
            if (newAddr != null && newAddr.length() > 0) {
                dev.setIdentifier(newAddr);
                dev.updateDefaultValues();
                database.updateDeviceAddr(oldAddr, newAddr);
            }
        }
        AppLog.LOG.printf("DeviceListSingleton.updateAddress: %s [old addr: %s]\n", newAddr, oldAddr);
    }

    /**
     * Parses the name, device type and model out of the BLE name and applies each only when found:
     * a non-empty name, a type other than -1, or a non-empty model. Returns the parsed name, or an
     * empty string when the address is unknown.
     */
    public String updateBleName(String strAddr, String strBleName) {
        String strDeviceName = "";
        SioDevice dev = getDeviceByAddress(strAddr);
        if (dev == null) return strDeviceName;

        AppLog.LOG.printf("DeviceListSingleton.updateBleName[%s]: %s\n", strAddr, strBleName);
        strDeviceName = BleCommand.parseDeviceName(strBleName);

        int nType = InstanceHolder.getInstance().getDeviceTypeByName(strBleName);
        String strModel = BleCommand.parseModel(strBleName);

        if (strBleName != null) {
            database.updateBleName(strAddr, strBleName);
            dev.setDisplayName(strBleName);
        }
        if (strDeviceName != null && strDeviceName.length() > 0) {
            dev.setDeviceName(strDeviceName);
            dev.updateDefaultValues();
            database.updateDeviceName(strAddr, strDeviceName);
        }

        if (nType != -1) {
            dev.setChannel(nType);
            database.updateBleType(strAddr, nType);
        }

        if (strModel != null && strModel.length() > 0) {
            dev.setModel(strModel);
            database.updateDeviceSn(strAddr, strModel);
        }

        CallbacksSender.getInstance().sendDeviceListUpdated();
        return strDeviceName;
    }

    /**
     * An empty or null name changes nothing. "NULL" in the log marks an unknown address.
     */
    public void updateName(String strAddr, String strName) {
        SioDevice dev = getDeviceByAddress(strAddr);
        String strPrevName = "NULL";
        if (dev != null) {
            strPrevName = dev.getName();

            if (strName != null && strName.length() > 0) {
                dev.setDeviceName(strName);
                dev.updateDefaultValues();
                database.updateDeviceName(strAddr, strName);
            }
        }

        AppLog.LOG.printf("DeviceListSingleton.updateName[%s]: %s [old name: %s]\n", strAddr, strName, strPrevName);
    }

    /**
     * Only the database column is written; the in-memory device is left as it is.
     */
    public void setDeviceType(String strAddr, int nType) {
        SioDevice dev = (SioDevice) devices.get(strAddr);
        if (dev == null) return;
        database.updateNeedToReadBleName(strAddr, nType);
    }

    /**
     * Copies the four common flags onto one device's settings and stores them for that address.
     */
    public void updateScanParams(String strAddr) {
        SioDevice dev = (SioDevice) devices.get(strAddr);
        if (dev == null) return;
        AppLog.LOG.printf("DeviceListSingleton.updateCommonScanParams[%s]\n", strAddr);
        ScanSettings2 settings = dev.getScanSettings();
        settings.vibrateOnScan = commonScanParams.vibrateOnScan;
        settings.autoReconnect = commonScanParams.autoReconnect;
        settings.showBattery = commonScanParams.showBattery;
        settings.soundOnScan = commonScanParams.soundOnScan;
        database.updateScanFlags(strAddr, commonScanParams);
    }

    /**
     * The database is updated whatever index replaceDevice returns.
     */
    public void updateDevice(SioDevice dev) {
        // we need to locate this devices by address.
        // and update in list and in database.
        String addr = dev.getAddress();
        int nIndex = devices.replaceDevice(addr, dev);
        AppLog.LOG.printf("DeviceListSingleton.updateDeviceMainValue[%s] index=%d\n", addr, nIndex);
        database.updateDevice(dev);
    }

    /**
     * Only the database is written, and only for addresses present in the list.
     */
    public void setLastSeen(String strAddress, long time) {
        SioDevice dev = (SioDevice) devices.get(strAddress);
        if (dev != null) {
            database.updateDiscoveredTime(strAddress, time);
        }
    }

    // writes the in-memory session times of all devices into the database.
    public void updateLastConnectionWithSession() {
        AppLog.LOG.print("DeviceListSingleton.updateLastConnectionWithCurrentSession\n");
        DeviceList _devs = getRecentDevices();
        // Nothing is synced unless at least one recent device exists. When one does, every device
        // in the list is checked, not only the recent ones.
        if (_devs.size() > 0) {
            int nCount = 0;
            SioDevice dev;
            String strAddress = "";
            long val;
            int nSz = devices.size();
            for (int i = 0; i < nSz; i++) {
                dev = (SioDevice) devices.get(i);
                val = dev.getLastDataTime();
                // if the state timestamp differs from the session value, take the session value as last
                // connection time.
                if (dev.getStateTimestamp() != val) {
                    strAddress = dev.getAddress();
                    dev.setStateTimestamp(val);
                    AppLog.LOG.printf("%d:  DeviceListSingleton.updateConnectionTimeInDB[%s]: %.0f\n", ++nCount, strAddress, (double) val);
                    database.updateConnectionTime(strAddress, val);
					// The compare time is written only for positive values, so a zero session time
					// updates the connection time but leaves the compare time alone.
					if (val > 0)
						database.updateCompareConnectTime(strAddress, val);
				}
			}
		}
	}

    public void setState(String strAddress, int state) {
        SioDevice dev = (SioDevice) devices.get(strAddress);
        if (dev != null) {
            dev.setState(state);
            // For states 3, 4, 1 and 0, the current state timestamp is stored as the connection
            // time, the current-session time and, when positive, the compare time. Other states
            // change only the in-memory state.
            if (state == 3 || state == 4 || state == 1 || state == 0) {
                long ticks = dev.getStateTimestamp();
                AppLog.LOG.printf("DeviceListSingleton.updateConnectionTimeInDB[%s]: %.0f\n", strAddress, (double) ticks);
                database.updateConnectionTime(strAddress, ticks);
                database.updateConnectionTimeCurSession(strAddress, ticks);
                if( ticks > 0 )
					database.updateCompareConnectTime(strAddress, ticks);
			}
		}
	}

    /**
     * Zeroes each device's last-data time in memory and its current-session time in the database.
     */
    void resetConnectionTimes() {
        int nCount = devices.size();
        for (int i = 0; i < nCount; i++) {
            ((SioDevice) devices.get(i)).setLastDataTime(0);
            database.updateConnectionTimeCurSession(((SioDevice) devices.get(i)).getAddress(), 0);
        }
    }

    /**
     * Follows the same sync-then-reset order as the constructor, so session times are stored
     * before they are cleared.
     */
    public void deinit(Context context) {
        updateLastConnectionWithSession();

        resetConnectionTimes();

        Log.d("SerialDeviceManager", "DeviceListSingleton.deinit()");
    }

    // finds another active, busy device of the same scanner type and returns its settings.
    ScanSettings2 findGroupScannerSettings(SioDevice focusedDevice) {
        String focusedDevName = focusedDevice.getName();
        String focusedDevAddr = focusedDevice.getAddress();
        AppLog.LOG.printf("DeviceListSingleton.checkIsThereGroupDevices[%s] %s\n", focusedDevAddr, focusedDevName);

        // The focused device's USB flag and scanner code are reused when resolving every other
        // device's type, so the comparison differs only by device name.
        boolean nIsUsb = (focusedDevice.getDeviceType() == 2);
        int nScDev = ScannerHandler.resolveScannerType(focusedDevName, nIsUsb, focusedDevice.getScannerCode());
        for (int i = 0; i < devices.size(); i++) {
            SioDevice dev = (SioDevice) devices.get(i);
            if (dev == null || !dev.isConnected())
                continue;

            String devName = dev.getName();
            String devAddr = dev.getAddress();

            int nScFound = ScannerHandler.resolveScannerType(devName, nIsUsb, focusedDevice.getScannerCode());
            if (nScDev != nScFound)
                continue;
            // The first connected, busy device of the same resolved type, other than the focused
            // one, supplies the settings. Null is returned when none qualifies.
            if (!focusedDevAddr.equals(devAddr) && dev.isBusy()) {
                AppLog.LOG.printf("DeviceListSingleton.checkIsThereGroupDevices.FoudGroupDevices[%s] %s\n", devAddr, devName);
                return dev.getScanSettings();
            }
        }
        return null;
    }

    /**
     * Refuses a null or already busy device. On a group match, the focused device is marked busy,
     * the found settings are saved under its address and a dialog explains this. Returns whether
     * that happened.
     */
    public boolean setGroupScannerSettings(SioDevice focusedDevice) {
        if (focusedDevice == null || focusedDevice.isBusy())
            return false;

        ScanSettings2 settings = findGroupScannerSettings(focusedDevice);

        if (settings != null) {
            AppLog.LOG.printf("DeviceListSingleton.GROUP.setScannerSettings: [%s]\n", focusedDevice.getName());
            AppLog appLog = InstanceHolder.getInstance();
            focusedDevice.setBusy(true);
            if (appLog != null)
                appLog.saveScannerSettings(focusedDevice.getAddress(), settings);

            String strNotif = String.format("Note: %s will use the 'Type settings' for devices of this type.\nTo disable this option, use the Device Settings view and disable 'TYPE' option for this device.", focusedDevice.getName());
            CallbacksSender.getInstance().sendShowDialog(strNotif, 30000);

            return true;
        }

        return false;
    }

    // Ble device name in 1862 can contains more than 31 bytes.
    // we need to clean this name.
    void fixBleName(SioDevice dev) {
        String strDeviceName = dev.getAddress();
        String strBleName = dev.getDisplayName();
        String strDevName = dev.getName();
        if( strBleName == null )
			strBleName = "";
		AppLog.LOG.printf("DeviceListSingleton.FixWrong1862bleName.[%s - %s]\nBleName=%s\n", strDeviceName, strDevName, strBleName);
		
		if( strBleName.length() <= 0 )
			return;

        // Cuts the model part, after the second dot, down to 32 characters. For "AB.12." followed
        // by 40 characters, the first dot is at 2 so nVersionPos becomes 3, and the dot in the
        // rest is at 2. The cut at 3+2+33 = 38 keeps exactly 32 model characters. A dot at
        // position 0, or a missing dot, returns with the name unchanged.
        int nVersionPos = strBleName.indexOf(".");
        if (nVersionPos <= 0)
            return;
        nVersionPos++;
        String strVersion = strBleName.substring(nVersionPos);
        int nModelPos = strVersion.indexOf(".");
        if (nModelPos <= 0)
            return;
        String strModel = strVersion.substring(nModelPos + 1);

        if (strModel.length() > 32) {
            String strTemp = strBleName.substring(0, nVersionPos + nModelPos + 33);
            dev.setDisplayName(strTemp);
            AppLog.LOG.printf("DeviceListSingleton.FixWrong1862bleName. NewName[l=%d]:\n%s\n", strTemp.length(), strTemp);
            // The database row is keyed by the device address held in strDeviceName.
            database.updateBleName(strDeviceName, strTemp);
        }

    }

    /**
     * Only the four flags are copied; secondaryFlag and feedbackEnabled are not set on the device.
     */
    void applyCommonParams(SioDevice dev, DownloadOptions params) {
        if (dev == null)
            return;

        ScanSettings2 settings = dev.getScanSettings();
        settings.vibrateOnScan = params.vibrateOnScan;
        settings.autoReconnect = params.autoReconnect;
        settings.showBattery = params.showBattery;
        settings.soundOnScan = params.soundOnScan;
    }

    public void setCommonScanParams(DownloadOptions params) {

        AppLog.LOG.printf("DeviceListSingleton.setCommonScanParams(devices: %d): AutoReconnect:%B, ShowPattery:%B VibrateOnScan:%B strSoundOnScan:%s\n", devices.size(), params.autoReconnect, params.showBattery, params.vibrateOnScan,
                params.soundOnScan);

        commonScanParams.vibrateOnScan = params.vibrateOnScan;
        commonScanParams.showBattery = params.showBattery;
        commonScanParams.autoReconnect = params.autoReconnect;
        commonScanParams.soundOnScan = params.soundOnScan;
        commonScanParams.secondaryFlag = params.secondaryFlag;
        commonScanParams.feedbackEnabled = params.feedbackEnabled;
        scanSettings.vibrateOnScan = params.vibrateOnScan;
        scanSettings.enableBattery = params.showBattery;
        scanSettings.autoReconnect = params.autoReconnect;
        scanSettings.soundFileOnScan = params.soundOnScan;
        scanSettings.secondaryFlag = params.secondaryFlag;
        // Feedback is applied and preferences are saved only when the value actually changes.
        if (scanSettings.scanAndConnectLastDevice != params.feedbackEnabled) {
            scanSettings.scanAndConnectLastDevice = params.feedbackEnabled;
            AppLog appLog = InstanceHolder.getInstance();
            appLog.setFeedback(scanSettings.scanAndConnectLastDevice, 1000);
            appLog.savePreferences();
        }

        SioDevice dev;
        // Every device gets the four flags in memory, and updateScanFlags is called for it.
        // secondaryFlag and feedbackEnabled are not set on devices here.
        for (int i = 0; i < devices.size(); i++) {
            dev = (SioDevice) devices.get(i);
            if (dev == null)
                continue;
            ScanSettings2 settings = dev.getScanSettings();
            settings.vibrateOnScan = params.vibrateOnScan;

            settings.autoReconnect = params.autoReconnect;
            settings.showBattery = params.showBattery;
            settings.soundOnScan = params.soundOnScan;
            AppLog.LOG.printf("DeviceListSingleton.UpdateScannerParameters[%s]\n", dev.getAddress());
            database.updateScanFlags(dev.getAddress(), params);
        }
        CallbacksSender.getInstance().sendCommonSettingsUpdated();
    }

    // make copy of all active devices
    public void copyActiveDevices(DeviceList cpyList) {
        // Does nothing if either list is null. Otherwise the target is cleared first, so it ends
        // up holding only connected devices.
        if (cpyList != null && devices != null) {
            cpyList.clear();
            SioDevice dev;
            for (int i = 0; i < devices.size(); i++) {
                dev = (SioDevice) devices.get(i);
                if (dev.isConnected()) {
                    cpyList.add(dev);
                }
            }
        }
    }

    /**
     * An unknown address is ignored. A known one gets the new settings in memory and in the
     * database, and listeners then receive the address and settings.
     */
    public void setScanSettings(String strAddr, ScanSettings2 settings) {
        SioDevice dev = (SioDevice) devices.get(strAddr);
        if (dev != null) {
            AppLog.LOG.printf("DeviceListSingleton.UpdateScannerParameters[%s]\n", strAddr);
            dev.setSettings(settings);
            database.updateScannerSettings(strAddr, settings);

            CallbacksSender.getInstance().sendScannerSettingsUpdated(strAddr, settings);
        }
    }


}
