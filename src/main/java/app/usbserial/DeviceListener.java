/*
 * Declares callbacks that receive the UsbDevice that was attached or detached.
 */
package app.usbserial;

import android.hardware.usb.UsbDevice;

public interface DeviceListener {
  void deviceAttached(UsbDevice device);
  void deviceDetached(UsbDevice device);


}
