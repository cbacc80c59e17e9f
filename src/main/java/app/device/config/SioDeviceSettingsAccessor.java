/*
 * Returns the LeDevice already stored on the device rather than building a new service object.
 */
package app.device.config;

import app.ble.LeDevice;

import com.garrobex.serialdevicemanager.settings.DeviceServiceFactory;

public class SioDeviceSettingsAccessor
        extends DeviceServiceFactory {
    @Override
    protected LeDevice createService(SioDevice snap) {
        return snap.getConnection();
    }
}
