package app.device.config;

import app.ble.LeDevice;

import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothServiceAccessor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered from SioDevice's static initializer. Each override forwards to one SioDevice member,
 * and setter/getter pairs meet on that member, not on a field with the method's name. setBaudRate
 * and getState share lastDeviceType. setAcknowledged and isConnected share needLowBatteryNotif.
 * setPassword and getDeviceName share address. setPriority and getRetryCount share btModeState.
 * setRetryLimit and getMode share streamMonitorState.
 */
public class SioDeviceBluetoothAccessor
        extends BluetoothServiceAccessor {

    @Override
    protected void setTimerEnabled(SioDevice devObj, boolean enabled) {
        devObj.setReady(enabled);
    }

    @Override
    protected void setAcknowledged(SioDevice devObj, boolean acknowledged) {
        devObj.setNeedLowBatteryNotif(acknowledged);
    }

    @Override
    protected void setBaudRate(SioDevice devObj, int baudrate) {
        devObj.setLastDeviceType(baudrate);
    }

    @Override
    protected void setTruConnectMode(SioDevice devObj, int truconnectmode) {
        // Only setTruConnectMode, setEnabled and resetState check for null. Every other method
        // throws NullPointerException on a null device.
        if (devObj != null) {
            // Adds to eventCount rather than replacing it.
            devObj.addEvents(truconnectmode);
        }
    }

    @Override
    protected void setEnabled(SioDevice devObj, boolean enabled) {
        if (devObj != null) {
            devObj.setEnabled(enabled);
        }
    }

    @Override
    protected void setTimeout(SioDevice devObj, long timeout) {
        devObj.setTimestamp(timeout);
    }

    @Override
    protected void setDeviceAddress(SioDevice devObj, String devaddr) {
        devObj.setMessage(devaddr);
    }

    @Override
    protected void resetState(SioDevice devObj) {
        if (devObj != null) {
            // Marks setup as done and logs it. setState(3) clears the flag again.
            devObj.setSetupDone();
        }
    }

    @Override
    protected void setPriority(SioDevice devObj, int priority) {
        devObj.setStateChangeBtModeProc(priority);
    }

    @Override
    protected void setRetryLimit(SioDevice devObj, int failcount) {
        devObj.setStreamMonitorState(failcount);
    }

    @Override
    protected void setPassword(SioDevice devObj, String password) {
        devObj.setAddress(password);
    }

    @Override
    protected void scheduleFirstTask(SioDevice devObj, TimerTask timerTask) {
        // Slot pairing: first task and first timer are the watchdog pair. Second is the timeout
        // task with the heartbeat timer. Third is the scan task with the retry timer. Fourth is
        // the retry task with the scan timer.
        devObj.setWatchdogTask(timerTask);
    }

    @Override
    protected void scheduleSecondTask(SioDevice devObj, TimerTask timerTask) {
        devObj.setTimeoutTask(timerTask);
    }

    @Override
    protected void scheduleThirdTask(SioDevice devObj, TimerTask timerTask) {
        devObj.setScanTask(timerTask);
    }

    @Override
    protected void scheduleFourthTask(SioDevice devObj, TimerTask timerTask) {
        devObj.setRetryTask(timerTask);
    }

    @Override
    protected void setFirstTimer(SioDevice devObj, Timer timer) {
        devObj.setWatchdogTimer(timer);
    }

    @Override
    protected void setSecondTimer(SioDevice devObj, Timer timer) {
        devObj.setHeartbeatTimer(timer);
    }

    @Override
    protected void setThirdTimer(SioDevice devObj, Timer timer) {
        devObj.setRetryTimer(timer);
    }

    @Override
    protected void setFourthTimer(SioDevice devObj, Timer timer) {
        devObj.setScanTimer(timer);
    }

    @Override
    protected void setLimit(SioDevice devObj, int maxnumatt) {
        devObj.setUserIntentState(maxnumatt);
    }


    @Override
    protected int getState(SioDevice devObj) {
        return devObj.getLastDeviceType();
    }

    @Override
    protected boolean isActive(SioDevice devObj) {
        // Shares the connected field with setRunning and with SioDeviceStateAccessor.
        return devObj.isConnected();
    }

    @Override
    protected LeDevice getScannerProxy(SioDevice devObj) {
        return devObj.getConnection();
    }

    @Override
    protected boolean isConnected(SioDevice devObj) {
        return devObj.isNeedLowBatteryNotif();
    }

    @Override
    protected boolean isEnabled(SioDevice devObj) {
        return devObj.isEnabled();
    }

    @Override
    protected int getRetryCount(SioDevice devObj) {
        return devObj.getBtModeState();
    }

    @Override
    protected int getMode(SioDevice devObj) {
        return devObj.getStreamMonitorState();
    }

    @Override
    protected String getDeviceName(SioDevice devObj) {
        return devObj.getAddress();
    }

    @Override
    protected TimerTask getFirstTask(SioDevice devObj) {
        return devObj.getWatchdogTask();
    }

    @Override
    protected TimerTask getSecondTask(SioDevice devObj) {
        return devObj.getTimeoutTask();
    }

    @Override
    protected TimerTask getThirdTask(SioDevice devObj) {
        return devObj.getScanTask();
    }

    @Override
    protected TimerTask getFourthTask(SioDevice devObj) {
        return devObj.getRetryTask();
    }

    @Override
    protected Timer getFirstTimer(SioDevice devObj) {
        return devObj.getWatchdogTimer();
    }

    @Override
    protected Timer getSecondTimer(SioDevice devObj) {
        return devObj.getHeartbeatTimer();
    }

    @Override
    protected Timer getThirdTimer(SioDevice devObj) {
        return devObj.getRetryTimer();
    }

    @Override
    protected Timer getFourthTimer(SioDevice devObj) {
        return devObj.getScanTimer();
    }

    @Override
    protected void setRunning(SioDevice devObj, boolean running) {
        devObj.setConnected(running);
    }

    @Override
    protected void setMode(SioDevice devObj, int mode) {
        // Goes through setBattLevel, so a value above 25 re-arms the low-battery notice.
        devObj.setBattLevel(mode);
    }

    @Override
    protected void setLevel(SioDevice devObj, int level) {
        // The value is compared against the BluetoothDevice bond constants and can change
        // scannerType.
        devObj.setBoundState(level);
    }

    @Override
    protected void setLabel(SioDevice devObj, String label) {
        devObj.setIdentifier(label);
    }

    @Override
    protected void setSuffix(SioDevice devObj, String suffix) {
        devObj.setDeviceName(suffix);
    }

    @Override
    protected void setCount(SioDevice devObj, int count) {
        // Goes through setState, with its timestamp, userIntentState and eventCount side effects.
        devObj.setState(count);
    }

    @Override
    protected void setIndex(SioDevice devObj, int index) {
        // Logs the old and new type before storing.
        devObj.setDeviceType(index);
    }

}
