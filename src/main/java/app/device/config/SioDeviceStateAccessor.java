/*
 * Lets the external device database read and write SioDevice fields through one-line forwards.
 * There are no null checks, so a null device throws NullPointerException. Several hooks land on
 * fields whose names differ from the hook: setBleType sets channel, setBleName sets the display
 * name, setBtType sets connState, setSerialNumber sets model and setLastSeen sets pairTime.
 * isActive and setActive use the same connected field as the Bluetooth accessor.
 */
package app.device.config;

import com.garrobex.serialdevicemanager.DeviceDatabaseFactory;

import rfid.scanner.ScanSettings2;

public class SioDeviceStateAccessor
        extends DeviceDatabaseFactory {

    @Override
    protected boolean isActive(SioDevice device) {
        return device.isConnected();
    }

    @Override
    protected int getCounter(SioDevice device) {
        return device.getNeedBleName();
    }

    @Override
    protected void setActive(SioDevice device, boolean connected) {
        device.setConnected(connected);
    }

    @Override
    protected void setBleType(SioDevice device, int channelCode) {
        device.setChannel(channelCode);
    }

    @Override
    protected void setBleName(SioDevice device, String deviceName) {
        // A null name is stored as an empty string by setDisplayName.
        device.setDisplayName(deviceName);
    }

    @Override
    protected void setBtType(SioDevice device, int connState) {
        device.setConnState(connState);
    }

    @Override
    protected void setName(SioDevice device, String deviceName) {
        device.setDeviceName(deviceName);
    }

    @Override
    protected void setSerialNumber(SioDevice device, String model) {
        device.setModel(model);
    }

    @Override
    protected void setType(SioDevice device, int devType) {
        // setDeviceType logs the old and new type before changing it.
        device.setDeviceType(devType);
    }

    @Override
    protected void setLastSeen(SioDevice device, long m) {
        device.setPairTime(m);
    }

    @Override
    protected void setCounter(SioDevice device, int nblname) {
        // This goes through setNeedBleName, which also updates settings.needToReadBleName and logs the
        // change.
        device.setNeedBleName(nblname);
    }

    @Override
    protected void setRssi(SioDevice device, int signal) {
        device.setSignal(signal);
    }

    @Override
    protected void saveSettings(SioDevice device, ScanSettings2 preferences) {
        // The preferences are passed to ScanSettings2's copy constructor, not stored as the same
        // reference.
        device.setSettings(preferences);
    }

    @Override
    protected void saveTagId(SioDevice device, String macAddr) {
        // Shares the address field with the Bluetooth accessor's tag-to-write hooks.
        device.setTagId(macAddr);
    }
}
