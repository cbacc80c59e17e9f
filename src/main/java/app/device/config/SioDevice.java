/*
 * Holds the per-device record for a connectable reader: names, identifier, type and channel,
 * connection state, battery and signal, scan settings, and the timers and tasks that other code
 * schedules against it. The static initializer installs four accessor objects in external manager
 * classes, and those managers read and write this class's package-private members through them.
 * setState both stores a state code and applies side effects, such as stamping times on connect
 * and clearing them on fail or loss. Devices order by last active time. clone copies field by
 * field into a newly constructed object, sharing timers, tasks and the connection but giving the
 * clone its own settings and parser.
 */
package app.device.config;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import app.ble.DeviceStateManager;
import app.ble.LeDevice;
import app.weldalia.LocationKind;
import app.weldalia.ReaderInfo;
import app.weldalia.ReaderType;

import com.garrobex.serialdevicemanager.DeviceDatabaseFactory;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothServiceAccessor;
import com.garrobex.serialdevicemanager.settings.DeviceServiceFactory;

import rfid.scanner.ScannerConstants;
import rfid.scanner.ScanSettings2;
import rfid.scanner.ScannerHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Comparable is used raw, so compareTo casts its argument and throws ClassCastException for
 * anything that is not a SioDevice.
 */
public class SioDevice implements Comparable, Cloneable {

    /**
     * Index into stateNames, from 0 (Disconnected) to 7 (Ready). Change it through setState so the
     * per-state side effects run.
     */
    private int state;
    /**
     * Index into typeNames. updateDefaultValues passes whether this equals 2, the BLE entry, to
     * the scanner resolver.
     */
    private int deviceType;
    private String deviceName;
    /**
     * getAddress and toString both return this value, not the address field below.
     */
    private String identifier;
    private String model;
    private int channel;
    private String displayName;
    /**
     * The boolean constructor stores this as 1 or 0, but setNeedBleName accepts any int and copies
     * it into settings as well.
     */
    private int needBleName;
    private int signal;
    private boolean connected;
    private long stateTimestamp;
    /**
     * Public and also written by setPairTime. The state accessor's setLastSeen stores its value
     * here.
     */
    public long pairTime = 0L;
    private String message;
    private String readerInfo;
    private int batteryLevel;
    /**
     * Read back through getScanCount. The Bluetooth accessor's setScanCount writes it.
     */
    private long timestamp;
    private ScanSettings2 settings;
    /**
     * Separate from identifier. getTagId and setTagId use this field, and both the Bluetooth
     * accessor's tag-to-write hooks and the state accessor's saveTagId land here.
     */
    private String address;
    /**
     * Backs the Bluetooth accessor's writing-tag flag through setEnabled and isEnabled.
     */
    private boolean enabled;

    /**
     * Set by the core accessor's registerDevice and cleared to null by reset. Both getConnection
     * and the settings accessor return it as is.
     */
    private LeDevice connection;

    private UsbDevice usbDevice;
    private TimerTask retryTask = null;
    private Timer retryTimer = null;
    private TimerTask timeoutTask = null;
    private Timer heartbeatTimer = null;
    private TimerTask watchdogTask = null;
    private Timer watchdogTimer = null;
    private TimerTask scanTask = null;
    private Timer scanTimer = null;
    /**
     * Only setSetupDone sets this to true. setState(3) clears it, so each new connection has to
     * complete setup again.
     */
    boolean setupDone;
    private int connState;
    private int lastDeviceType;
    private boolean needLowBatteryNotif;
    /**
     * Sort key for compareTo and compareByActiveTime. setState(3) updates it, and so does
     * setStateTimestamp when given a positive time. A clone starts it at 0.
     */
    private long lastActiveTime = 0L;
    private int connectAttempts = -1;
    private long lastDataTime = 0L;
    private int streamMonitorState = 0;
    int btModeState;
    private int boundState = 0;
    private String nickname = "";
    /**
     * setState sets this to -1 on fail or loss and to 1 on connect. Between those,
     * setConnectRequest in the Bluetooth accessor may store any value.
     */
    private int userIntentState = -1;
    /**
     * A counter: setBoundState resets it to 0 on BOND_BONDED and adds one on each BOND_NONE
     * report.
     */
    private int scannerType = 0;
    /**
     * Grows through addEvents, which both the Bluetooth and core accessors call. setState wipes it
     * only once it has reached 5 or more, and only for states 0, 1 and 3.
     */
    private int eventCount;

    Runnable pendingTask;
    int retryCount;
    int maxRetries;
    int bindCount;
    int lastBindState;

    ReaderInfo parser;

    public int messageCount;
    /**
     * Exposed through isGenuine and written by setReady. reset sets it back to true.
     */
    boolean ready;
    boolean busy;
    boolean notified = false;
    Handler handler;
    ArrayList<String> listeners;
    /**
     * -1 until setScannerCode is called. updateDefaultValues passes it to
     * ScannerHandler.resolveScannerType.
     */
    int scannerCode = -1;

    static {
        // Runs once when the class loads. It installs the four accessor singletons through which
        // the external managers reach this class's package-private members.
        DeviceDatabaseFactory.setInstance(new SioDeviceStateAccessor());
        DeviceStateManager.setInstance(new SioDeviceCoreAccessor());
        BluetoothServiceAccessor.setInstance(new SioDeviceBluetoothAccessor());
        DeviceServiceFactory.setInstance(new SioDeviceSettingsAccessor());
    }

    /**
     * This Handler binds to the calling thread's looper, unlike the other constructor's main
     * looper, so this constructor needs a thread that has a Looper. clone also uses this
     * constructor.
     */
    public SioDevice() {
        deviceName = "";
        identifier = "";
        model = "";
        deviceType = 0;
        channel = -1;
        needBleName = 0;
        eventCount = 0;
        signal = -1;
        settings = new ScanSettings2();
        // settings.needToReadBleName mirrors needBleName. setNeedBleName keeps the two equal afterwards.
        settings.needToReadBleName = needBleName;
        setupDone = false;
        connState = 0;
        // lastDeviceType starts equal to the current type. Only setLastDeviceType changes it
        // afterwards.
        lastDeviceType = deviceType;
        needLowBatteryNotif = true;
        // reset runs before parser, handler and listeners are created. It does not touch them, so
        // their order here does not matter.
        reset();
        parser = new ReaderInfo("", ReaderType.LLRP, LocationKind.Direction);
        messageCount = 0;
        ready = true;
        busy = false;
        handler = new Handler();
        listeners = new ArrayList();
    }

    void setConnection(LeDevice bleconn) {
        this.connection = bleconn;
    }

    /**
     * needblename is stored as 1 or 0. handler is on the main looper, since the readers' threads
     * also build devices this way.
     */
    public SioDevice(String devicename, String identifier, String model, int devicetype, int channel, boolean needblename, int signal){
        this.deviceName = devicename;
        this.identifier = identifier;
        this.model = model;
        this.deviceType = devicetype;
        this.channel = channel;
        this.needBleName = needblename ? 1 : 0;
        this.signal = signal;
        this.settings = new ScanSettings2();
        this.settings.needToReadBleName = needBleName;
        setupDone = false;
        this.connState = 0;
        this.lastDeviceType = this.deviceType;
        this.needLowBatteryNotif = true;
        this.parser = new ReaderInfo("", ReaderType.LLRP, LocationKind.Direction);
        this.messageCount = 0;
        this.ready = true;
        this.busy = false;
        this.handler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList();
        // reset runs last in this constructor. The display name, address, connection, battery
        // level and the other runtime fields therefore end at their reset defaults whatever was
        // set above.
        this.reset();
    }

    /**
     * Clears connection and runtime fields only. Names, identifier, type, channel, settings,
     * eventCount, lastActiveTime and the timers stay as they were.
     */
    private void reset() {
        this.displayName = "";
        this.address = "";
        this.enabled = false;
        this.state = 0;
        this.connection = null;
        this.usbDevice = null;
        this.stateTimestamp = 0L;
        this.pairTime = 0L;
        this.message = "";
        this.batteryLevel = -1;
        this.timestamp = 0L;
        this.messageCount = 0;
        this.connState = 0;
        this.ready = true;
        this.busy = false;
    }

    /**
     * Out-of-range codes skip the lookup. For example, 4 yields USB, while 8 or -1 leave the
     * initial value.
     */
    public static String getDeviceTypeName(int typeId) {
        String name = "";
        if (typeId >= 0 && typeId < typeNames.length) {
            name = typeNames[typeId];
        }
        return name;
    }

    /**
     * Array positions are the type and state codes used across the class, so their order must
     * match setState's cases and the type checks in updateDefaultValues.
     */
    private static final String[] typeNames = new String[]{"UNDEFINED", "SPP", "BLE", "WISNAP", "USB", "LLRP", "BUILTIN", "HID"};
    private static final String[] stateNames = new String[]{"Disconnected", "Fail", "Connecting", "Connected", "Lost", "Disconnecting", "Trying...", "Ready"};

    /**
     * For example, 3 yields Connected, while 8 or -1 yield INVALID_STATE.
     */
    public static String getStateName(int stateId) {
        String stateName = "INVALID_STATE";
        if (stateId >= 0 && stateId < stateNames.length) {
           stateName = stateNames[stateId];
        }

        return stateName;
    }

    public final int getState() {
        return state;
    }


    public final int getDeviceType() {
        return deviceType;
    }

    public final int getChannel() {
        return channel;
    }

    final boolean isConnected() {
        return connected;
    }

    public final long getStateTimestamp() {
        return stateTimestamp;
    }

    public final long getLastDataTime() {
        return lastDataTime;
    }

    public final int getBatteryLevel() {
        return batteryLevel;
    }

    public final String getName() {
        return deviceName;
    }

    public String getAddress() {
        return identifier;
    }

    public String getModel() {
        return model;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final int getSignal() {
        return signal;
    }

    public final int getNeedBleName() {
        return needBleName;
    }

    /**
     * Returns a clone, so changes a caller makes do not reach this device. The setters below edit
     * this.settings in place.
     */
    public final ScanSettings2 getScanSettings() {
        ScanSettings2 clonedSettings = this.settings.clone();
        return clonedSettings;
    }

    public final boolean isSettingsFlag() {
        return this.settings.keyboardFlag;
    }

    public final boolean isRawMode() {
        return this.settings.rawModeFlag;
    }

    public final long getScanCount() {
        return timestamp;
    }

    public final long getPairTime() {
        return pairTime;
    }

    public final boolean isSetupDone() {
        return setupDone;
    }

    public final int getConnState() {
        return connState;
    }

    public final int getConnectAttempts() {
        return connectAttempts;
    }

    public final int getEventCount() {
        return eventCount;
    }

    public String getUserName() {
        return nickname;
    }

    public boolean isBusy() {
        return busy;
    }


    /**
     * The state is stored before the switch runs, so every code is recorded, and codes 5 to 7 have
     * no side effects. Worked example: with eventCount 7, setState(0) resets it to 0, while with
     * eventCount 4 it stays 4. State 3 writes one clock reading into stateTimestamp, lastDataTime
     * and lastActiveTime.
     */
    void setState(int newState) {
        this.state = newState;
        switch (newState) {
            case 0: // DISCONNECTED
                if (eventCount >= 5) {
                    eventCount = 0;
                }
                break;
            case 1: // FAIL
                this.stateTimestamp = 0L;
                this.lastDataTime = 0L;
                this.userIntentState = -1;
                if (eventCount >= 5) {
                    eventCount = 0;
                }
                break;
            case 2: // CONNECTING
                this.needLowBatteryNotif = true;
                break;
            case 3: // CONNECTED
                if (eventCount >= 5) {
                    eventCount = 0;
                }
                long now = System.currentTimeMillis();
                this.stateTimestamp = now;
                this.lastDataTime = now;
                this.lastActiveTime = now;
                this.userIntentState = 1;
                this.setupDone = false;
                break;
            case 4: // LOST
                this.stateTimestamp = 0L;
                this.userIntentState = -1;
                break;
        }
    }

    void setLastDeviceType(int devicetype) {
        this.lastDeviceType = devicetype;
    }

    /**
     * Only re-arms the low-battery notice; it never turns it off. For example, with the notice
     * off, a level of 20 leaves it off and 30 turns it back on. Turning it off is left to
     * setNeedLowBatteryNotif.
     */
    void setBattLevel(int batt) {
        this.batteryLevel = batt;
        if (!this.needLowBatteryNotif && batt > 25) {
            this.needLowBatteryNotif = true;
            AppLog.LOG.log("SioDevice.setBattLevel[%s]=%d  bNeedLowBatteryNotif\n", identifier, batt, needLowBatteryNotif);
        }
    }

    void setNeedLowBatteryNotif(boolean b) {
        this.needLowBatteryNotif = b;
    }

    void setChannel(int channel) {
        this.channel = channel;
    }

    void setDisplayName(String displayName) {
        // A null name becomes an empty string, so getDisplayName never returns null after this
        // call.
        this.displayName = displayName == null ? "" : displayName;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void setModel(String model) {
        this.model = model;
    }

    void setDeviceType(int type) {
        AppLog.LOG.log("SioDevice.setDeviceType [%s]: %d -> %d\n", identifier, deviceType, type);
        this.deviceType = type;
    }

    void setPairTime(long timeMs) {
        this.pairTime = timeMs;
    }

    void setSignal(int signal) {
        this.signal = signal;
    }

    void setConnState(int connState) {
        this.connState = connState;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * A zero or negative value, as setState uses for clearing, updates only stateTimestamp, so the
     * sort key keeps its last real time.
     */
    void setStateTimestamp(long deviceConnAttempt) {
        this.stateTimestamp = deviceConnAttempt;
        if (deviceConnAttempt > 0)this.lastActiveTime = deviceConnAttempt;
    }

    void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setLastDataTime(long lastDataTime) {
        this.lastDataTime = lastDataTime;
    }

    public void setScannerCode(int scannerCode) {
        this.scannerCode = scannerCode;
    }

    /**
     * The old and new values are logged before the field changes.
     */
    void setNeedBleName(int needBleName) {
        AppLog.LOG.log("SioDevice.setNeedBleName [%s]: %d -> %d\n", identifier, this.needBleName, needBleName);
        this.needBleName = needBleName;
        // Keeps settings.needToReadBleName in step with needBleName.
        this.settings.needToReadBleName = needBleName;
    }

    /**
     * scannerType counts BOND_NONE reports since the last bond. For example, NONE, NONE, BONDED,
     * NONE gives 1, 2, 0, 1. Any other bond state leaves it unchanged.
     */
    void setBoundState(int boundState) {
        this.boundState = boundState;
        if (boundState == BluetoothDevice.BOND_BONDED) {
            this.scannerType = 0;
        } else if (boundState == BluetoothDevice.BOND_NONE) {
            this.scannerType+=1;
        }
        AppLog.LOG.log("SioDevice.setBoundState[%s][state=%d]. Name:%s ScannerType:%d\n", identifier, boundState, deviceName, scannerType);
    }

    void setConnectAttempts(int connectAttempts) {
        this.connectAttempts = connectAttempts;
    }

    /**
     * Builds a new ScanSettings2 from the argument through its copy constructor instead of keeping
     * the argument reference.
     */
    void setSettings(ScanSettings2 inSettings) {
        this.settings = new ScanSettings2(inSettings);
    }

    /**
     * Writes rawModeFlag, which isRawMode reads back.
     */
    void setSettingsActive(boolean active) {
        this.settings.rawModeFlag = active;
    }

    /**
     * Writes keyboardFlag, which isSettingsFlag reads back.
     */
    void setSettingsFlag(boolean flag) {
        this.settings.keyboardFlag = flag;
    }

    public void setTimeoutTask(TimerTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    public void setHeartbeatTimer(Timer heartBeatTimer) {
        this.heartbeatTimer = heartBeatTimer;
    }

    void setWatchdogTask(TimerTask watchdogTask) {
        this.watchdogTask = watchdogTask;
    }

    void setWatchdogTimer(Timer watchdogTimer) {
        this.watchdogTimer = watchdogTimer;
    }

    void setScanTask(TimerTask scanTask) {
        this.scanTask = scanTask;
    }

    void setScanTimer(Timer scanTimer) {
        this.scanTimer = scanTimer;
    }

    /**
     * Ascending by lastActiveTime; for example, a device active at 1000 sorts before one at 2000.
     * Long.compare avoids the overflow that subtracting two long times could cause.
     */
    @Override
    public int compareTo(Object deviceRhs) {
        SioDevice autoBluetoothDeviceRhs = (SioDevice)deviceRhs;
        return Long.compare(this.lastActiveTime, autoBluetoothDeviceRhs.getLastActiveTime());
    }

    void setTagId(String address) {
        this.address = address;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setMessage(String message) {
        this.message = message;
    }

    public void setReaderInfo(String readerInfo) {
        this.readerInfo = readerInfo;
    }

    /**
     * Adds rather than replaces, so a negative argument lowers the count. setState is what wipes
     * it.
     */
    void addEvents(int scanTickCount) {
        this.eventCount += scanTickCount;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setStateChangeBtModeProc(int stateChangeBtModeProc) {
        AppLog.LOG.log("SioDevice.setStateChangeBtModeProc [%s]: %d -> %d\n", identifier, btModeState, stateChangeBtModeProc);
        this.btModeState = stateChangeBtModeProc;
    }

    void setSetupDone() {
        this.setupDone = true;
        AppLog.LOG.log("SioDevice.setSetupDone[%s] %B\n", identifier, Boolean.TRUE);
    }

    boolean isEnabled() {
        return enabled;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    TimerTask getRetryTask() {
        return retryTask;
    }

    Timer getRetryTimer() {
        return retryTimer;
    }

    public TimerTask getTimeoutTask() {
        return timeoutTask;
    }

    public Timer getHeartbeatTimer() {
        return heartbeatTimer;
    }

    public LeDevice getConnection(){
        return connection;
    }

    String getTagId() {
        return address;
    }

    TimerTask getWatchdogTask() {
        return watchdogTask;
    }

    Timer getWatchdogTimer() {
        return watchdogTimer;
    }

    TimerTask getScanTask() {
        return scanTask;
    }

    String getMessage() {
        return message;
    }

    Timer getScanTimer() {
        return scanTimer;
    }

    int getLastDeviceType() {
        return lastDeviceType;
    }

    boolean isNeedLowBatteryNotif() {
        return needLowBatteryNotif;
    }

    public final long getLastActiveTime() {
        return lastActiveTime;
    }

    int getBtModeState() {
        return btModeState;
    }

    /**
     * Same ordering as compareTo, but typed, so no cast is needed.
     */
    public int compareByActiveTime(SioDevice autoBluetoothDeviceRhs) {
        return Long.compare(this.lastActiveTime, autoBluetoothDeviceRhs.getLastActiveTime());
    }

    public void setUsbDevice(UsbDevice device) {
        this.usbDevice = device;
    }

    void setRetryTimer(Timer retryTimer) {
        this.retryTimer = retryTimer;
    }

    void setRetryTask(TimerTask retryTask) {
        this.retryTask = retryTask;
    }

    void setStreamMonitorState(int streamMonitorState) {
        AppLog.LOG.log("SioDevice.setStreamMonitorState.StreamMonitorState[%s]: %d -> %d\n", identifier, this.streamMonitorState, streamMonitorState);
        this.streamMonitorState = streamMonitorState;
    }

    int getStreamMonitorState() {
        return streamMonitorState;
    }

    /**
     * Reports the ready field, which setReady writes and reset sets back to true.
     */
    public final boolean isGenuine() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    // Copies the fields one by one into a freshly constructed device; some runtime state is not copied.
    @Override
    public SioDevice clone() throws CloneNotSupportedException {
        // The object returned by Object.clone is discarded. The call still performs Object.clone's
        // Cloneable check.
        super.clone();
        // Fields not assigned below, such as lastActiveTime, eventCount, nickname, boundState,
        // scannerType, userIntentState and scannerCode, keep this constructor's defaults. For
        // example, a clone's lastActiveTime is 0, so it sorts before any active device.
        SioDevice cloneDevice = new SioDevice();
        cloneDevice.deviceName = this.deviceName;
        cloneDevice.identifier = this.identifier;
        cloneDevice.model = this.model;
        cloneDevice.state = this.state;
        cloneDevice.deviceType = this.deviceType;
        cloneDevice.channel = this.channel;
        cloneDevice.displayName = this.displayName;
        cloneDevice.needBleName = this.needBleName;
        cloneDevice.signal = this.signal;
        cloneDevice.connected = this.connected;
        cloneDevice.stateTimestamp = this.stateTimestamp;
        cloneDevice.pairTime = this.pairTime;
        cloneDevice.message = this.message;
        cloneDevice.batteryLevel = this.batteryLevel;
        cloneDevice.timestamp = this.timestamp;
        cloneDevice.settings = new ScanSettings2(this.settings);
        // Resyncs the copied settings with needBleName so the two agree in the clone whatever the
        // copy constructor carried over.
        cloneDevice.settings.needToReadBleName = cloneDevice.needBleName;
        cloneDevice.address = this.address;
        cloneDevice.enabled = this.enabled;
        // The connection, USB handle, timers and tasks are shared references. Cancelling a timer
        // reached through the clone therefore affects the original too.
        cloneDevice.connection = this.connection;
        cloneDevice.usbDevice = this.usbDevice;
        cloneDevice.retryTask = this.retryTask;
        cloneDevice.retryTimer = this.retryTimer;
        cloneDevice.timeoutTask = this.timeoutTask;
        cloneDevice.heartbeatTimer = this.heartbeatTimer;
        cloneDevice.watchdogTask = this.watchdogTask;
        cloneDevice.watchdogTimer = this.watchdogTimer;
        cloneDevice.scanTask = this.scanTask;
        cloneDevice.scanTimer = this.scanTimer;
        cloneDevice.setupDone = this.setupDone;
        cloneDevice.connState = this.connState;
        cloneDevice.lastDeviceType = this.lastDeviceType;
        // The parser is cloned, so parser state in the copy is independent of the original.
        cloneDevice.parser = this.parser.clone();
        cloneDevice.messageCount = this.messageCount;
        cloneDevice.ready = this.ready;
        cloneDevice.busy = this.busy;
        return cloneDevice;
    }

    void setUserIntentState(int state) {
        this.userIntentState = state;
        AppLog.LOG.log("SioDevice.setUserIntentState[%s]=%d\n", identifier, state);
    }

    public int getBoundState() {
        return boundState;
    }

    public int getScannerType() {
        return scannerType;
    }


    int getUserIntentState() {
        return userIntentState;
    }

    /**
     * Increments messageCount, which reset and both constructors set to 0.
     */
    public void markDiscovered() {
        this.messageCount++;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public final ReaderInfo getParser() {
        return parser;
    }

    @Override
    public String toString() {
        return this.identifier;
    }

    public int getScannerCode() {
        return scannerCode;
    }

    /**
     * Gets a scanner code from the name, the BLE-type test and the stored scannerCode, then
     * overrides a few settings fields for that code. Codes with no case leave the settings
     * untouched. The writes go into this.settings directly, so copies returned earlier by
     * getScanSettings keep their old values.
     */
    public void updateDefaultValues() {
        int scannercode = ScannerHandler.resolveScannerType(this.deviceName, this.deviceType == 2, this.getScannerCode());
        AppLog.LOG.log("SioDevice.updateDefaultValues. Name:%s  ScannerType:%s\n", this.deviceName, scannercode);
        switch(scannercode){
            case 0:
                this.settings.startByte = 0;
                this.settings.actionByte = 13;
                break;
            case 16:
                this.settings.maxLength = 180;
                break;
            case 26:
                this.settings.maxLength = 180;
                break;
            case 31:
                this.settings.startFlag = ScannerConstants.tagStandards[0];
                break;
            case 32:
                this.settings.startFlag = ScannerConstants.tagTypeNames[3];
                this.settings.userDataSize = "1";
                this.settings.userDataPostingFormat = ScannerConstants.dataModes[1];
                break;
            case 37:
                this.settings.epcPostingFormat = ScannerConstants.dataModes[7];
                break;

            case 23:
                this.settings.separator = ScannerConstants.dataModes[1];
                this.settings.startByte = 0;
                this.settings.actionByte = 2;
                break;
            // Codes 103 and 105 share one timeout setting.
            case 103:
            case 105:
                this.settings.timeoutSeconds = 30;
                break;

            case 38:
                this.settings.scanMode = 3;
                this.settings.timeoutSeconds = 60;
                break;

            case 35:
                this.settings.delayMs = 1;
                this.settings.maxLength = 1;
                this.settings.timeoutSeconds = 0;
                break;

            case 36:
                this.settings.fixedNumberDigits = 6;
                break;

            case 29:
                this.settings.modeText = ScannerConstants.lengthUnits[0];
                break;
        }
    }
}
