/*
 * Bridges the external device-state manager to SioDevice and tolerates null devices: the read
 * returns 0 and the writes are skipped. It shares eventCount with the Bluetooth accessor and
 * needBleName with the state accessor.
 */
package app.device.config;

import app.ble.DeviceStateManager;
import app.ble.LeDevice;

public class SioDeviceCoreAccessor
        extends DeviceStateManager {
    @Override
    protected int getDeviceState(SioDevice device) {
        return device != null ? device.getEventCount() : 0;
    }

    @Override
    protected void registerDevice(SioDevice device, LeDevice state) {
        if (device != null) {
            device.setConnection(state);
        }
    }

    @Override
    protected void setStateCode(SioDevice device, int stateCode) {
        if (device != null) {
            // Goes through setNeedBleName, so settings.needToReadBleName follows the value.
            device.setNeedBleName(stateCode);
        }
    }

    @Override
    protected void setRetryCount(SioDevice device, int retryCount) {
        if (device != null) {
            device.addEvents(retryCount);
        }
    }
}
