/*
 * Adapts the abstract hooks of the external Bluetooth service base class to SioDevice. This lets
 * that class, which lives in another package, reach SioDevice's package-private setters and
 * getters. Each hook's parameter name is unrelated to the member it writes, so go by the forwarded
 * call, not the parameter. Several hooks share fields with the state and core accessors, so writes
 * from any of them are visible to the others.
 */
package app.device.config;

import app.ble.LeDevice;

import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothServiceAccessor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered from SioDevice's static initializer. Each override forwards to one SioDevice member,
 * and setter/getter pairs meet on that member, not on a field with the method's name. setPreviousType
 * and getPreviousType share lastDeviceType. setLowBatteryNotify and isLowBatteryNotify share needLowBatteryNotif.
 * setTagIdToWrite and getTagIdToWrite share address. setTypeSwitchState and getTypeSwitchState share btModeState.
 * setStreamMonitorState and getPendingAction share streamMonitorState.
 */
public class SioDeviceBluetoothAccessor
        extends BluetoothServiceAccessor {

    @Override
    protected void setGenuine(SioDevice devObj, boolean enabled) {
        // Stores into ready, which SioDevice.isGenuine reads back.
        devObj.setReady(enabled);
    }

    @Override
    protected void setLowBatteryNotify(SioDevice devObj, boolean acknowledged) {
        // true re-arms the low-battery notice. Independently of this hook, setBattLevel turns it
        // back on once the level rises above 25.
        devObj.setNeedLowBatteryNotif(acknowledged);
    }

    @Override
    protected void setPreviousType(SioDevice devObj, int baudrate) {
        devObj.setLastDeviceType(baudrate);
    }

    @Override
    protected void setConnectStep(SioDevice devObj, int truconnectmode) {
        // Only setConnectStep, setWritingTag and onSetupDone check for null. Every other method
        // throws NullPointerException on a null device.
        if (devObj != null) {
            // Adds to eventCount rather than setting it. The core accessor's setRetryCount adds to
            // the same counter, and setState wipes it once it reaches 5.
            devObj.addEvents(truconnectmode);
        }
    }

    @Override
    protected void setWritingTag(SioDevice devObj, boolean enabled) {
        if (devObj != null) {
            devObj.setEnabled(enabled);
        }
    }

    @Override
    protected void setScanCount(SioDevice devObj, long timeout) {
        // The value lands in timestamp, which SioDevice exposes as getScanCount.
        devObj.setTimestamp(timeout);
    }

    @Override
    protected void setToken(SioDevice devObj, String devaddr) {
        // Stored in SioDevice's message field. No getter for it is part of this accessor.
        devObj.setMessage(devaddr);
    }

    @Override
    protected void onSetupDone(SioDevice devObj) {
        if (devObj != null) {
            // setSetupDone also writes a log line. setState(3) later clears the flag again.
            devObj.setSetupDone();
        }
    }

    @Override
    protected void setTypeSwitchState(SioDevice devObj, int priority) {
        // The old and new values of btModeState are logged on each call.
        devObj.setStateChangeBtModeProc(priority);
    }

    @Override
    protected void setStreamMonitorState(SioDevice devObj, int failcount) {
        devObj.setStreamMonitorState(failcount);
    }

    @Override
    protected void setTagIdToWrite(SioDevice devObj, String password) {
        // Writes address, which is distinct from the identifier that setAddress below changes.
        devObj.setTagId(password);
    }

    @Override
    protected void setSetupTask(SioDevice devObj, TimerTask timerTask) {
        // Slot pairing: setup task and setup timer are the watchdog pair. Stream monitor is the timeout
        // task with the heartbeat timer. First command is the scan task with the retry timer. Auto
        // reconnect is the retry task with the scan timer.
        devObj.setWatchdogTask(timerTask);
    }

    @Override
    protected void setStreamMonitorTask(SioDevice devObj, TimerTask timerTask) {
        devObj.setTimeoutTask(timerTask);
    }

    @Override
    protected void setFirstCommandTask(SioDevice devObj, TimerTask timerTask) {
        devObj.setScanTask(timerTask);
    }

    @Override
    protected void setAutoReconnectTask(SioDevice devObj, TimerTask timerTask) {
        devObj.setRetryTask(timerTask);
    }

    @Override
    protected void setSetupTimer(SioDevice devObj, Timer timer) {
        devObj.setWatchdogTimer(timer);
    }

    @Override
    protected void setStreamMonitorTimer(SioDevice devObj, Timer timer) {
        devObj.setHeartbeatTimer(timer);
    }

    @Override
    protected void setFirstCommandTimer(SioDevice devObj, Timer timer) {
        devObj.setRetryTimer(timer);
    }

    @Override
    protected void setAutoReconnectTimer(SioDevice devObj, Timer timer) {
        devObj.setScanTimer(timer);
    }

    @Override
    protected void setConnectRequest(SioDevice devObj, int maxnumatt) {
        // The value is stored as userIntentState. A later setState to connected, fail or lost
        // overwrites it with 1 or -1.
        devObj.setUserIntentState(maxnumatt);
    }


    @Override
    protected int getPreviousType(SioDevice devObj) {
        return devObj.getLastDeviceType();
    }

    @Override
    protected boolean isActive(SioDevice devObj) {
        // Shares the connected field with setActive and with SioDeviceStateAccessor.
        return devObj.isConnected();
    }

    @Override
    protected LeDevice getLeDevice(SioDevice devObj) {
        // Returns the connection set by the core accessor's registerDevice. It is null before that
        // and after reset.
        return devObj.getConnection();
    }

    @Override
    protected boolean isLowBatteryNotify(SioDevice devObj) {
        return devObj.isNeedLowBatteryNotif();
    }

    @Override
    protected boolean isWritingTag(SioDevice devObj) {
        // Reads enabled, the same field setWritingTag writes.
        return devObj.isEnabled();
    }

    @Override
    protected int getTypeSwitchState(SioDevice devObj) {
        return devObj.getBtModeState();
    }

    @Override
    protected int getPendingAction(SioDevice devObj) {
        return devObj.getStreamMonitorState();
    }

    @Override
    protected String getTagIdToWrite(SioDevice devObj) {
        return devObj.getTagId();
    }

    @Override
    protected TimerTask getSetupTask(SioDevice devObj) {
        return devObj.getWatchdogTask();
    }

    @Override
    protected TimerTask getStreamMonitorTask(SioDevice devObj) {
        return devObj.getTimeoutTask();
    }

    @Override
    protected TimerTask getFirstCommandTask(SioDevice devObj) {
        return devObj.getScanTask();
    }

    @Override
    protected TimerTask getAutoReconnectTask(SioDevice devObj) {
        return devObj.getRetryTask();
    }

    @Override
    protected Timer getSetupTimer(SioDevice devObj) {
        return devObj.getWatchdogTimer();
    }

    @Override
    protected Timer getStreamMonitorTimer(SioDevice devObj) {
        return devObj.getHeartbeatTimer();
    }

    @Override
    protected Timer getFirstCommandTimer(SioDevice devObj) {
        return devObj.getRetryTimer();
    }

    @Override
    protected Timer getAutoReconnectTimer(SioDevice devObj) {
        return devObj.getScanTimer();
    }

    @Override
    protected void setActive(SioDevice devObj, boolean running) {
        devObj.setConnected(running);
    }

    @Override
    protected void setBatteryLevel(SioDevice devObj, int mode) {
        // Goes through setBattLevel, so the low-battery re-arm rule above 25 applies.
        devObj.setBattLevel(mode);
    }

    @Override
    protected void setBondState(SioDevice devObj, int level) {
        // Goes through setBoundState, so scannerType resets on BOND_BONDED and grows on BOND_NONE.
        devObj.setBoundState(level);
    }

    @Override
    protected void setAddress(SioDevice devObj, String label) {
        // Writes identifier, which SioDevice.getAddress and toString return.
        devObj.setIdentifier(label);
    }

    @Override
    protected void setName(SioDevice devObj, String suffix) {
        devObj.setDeviceName(suffix);
    }

    @Override
    protected void setConnectionStatus(SioDevice devObj, int count) {
        // Goes through setState, so the per-state timestamp, intent, setup and event-count side
        // effects run.
        devObj.setState(count);
    }

    @Override
    protected void restoreDeviceType(SioDevice devObj, int index) {
        // setDeviceType logs the old and new type before changing it.
        devObj.setDeviceType(index);
    }

}
