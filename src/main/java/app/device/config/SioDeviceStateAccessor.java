package app.device.config;

import com.garrobex.serialdevicemanager.DeviceDatabaseFactory;

import rfid.scanner.ScanSettings2;

/**
 * Registered from SioDevice's static initializer. No method here checks for null, so passing a
 * null device throws NullPointerException.
 */
public class SioDeviceStateAccessor
        extends DeviceDatabaseFactory {

    @Override
    protected boolean isConnected(SioDevice device) {
        return device.isConnected();
    }

    @Override
    protected int getNeedBleName(SioDevice device) {
        return device.getNeedBleName();
    }

    @Override
    protected void setConnected(SioDevice device, boolean connected) {
        device.setConnected(connected);
    }

    @Override
    protected void setChannel(SioDevice device, int channelCode) {
        device.setChannel(channelCode);
    }

    @Override
    protected void setDisplayName(SioDevice device, String deviceName) {
        device.setDisplayName(deviceName);
    }

    @Override
    protected void setConnState(SioDevice device, int connState) {
        device.setConnState(connState);
    }

    @Override
    protected void setDeviceName(SioDevice device, String deviceName) {
        device.setDeviceName(deviceName);
    }

    @Override
    protected void setModel(SioDevice device, String model) {
        device.setModel(model);
    }

    @Override
    protected void setDeviceType(SioDevice device, int devType) {
        device.setDeviceType(devType);
    }

    @Override
    protected void setPairTime(SioDevice device, long m) {
        device.setPairTime(m);
    }

    @Override
    protected void setNeedBleName(SioDevice device, int nblname) {
        // This goes through setNeedBleName, which also updates settings.queueSize and logs the
        // change.
        device.setNeedBleName(nblname);
    }

    @Override
    protected void setSignal(SioDevice device, int signal) {
        device.setSignal(signal);
    }

    @Override
    protected void setSettings(SioDevice device, ScanSettings2 preferences) {
        // The device stores a new ScanSettings2 built from preferences, so later changes to
        // preferences do not reach it.
        device.setSettings(preferences);
    }

    @Override
    protected void setAddress(SioDevice device, String macAddr) {
        device.setAddress(macAddr);
    }
}
