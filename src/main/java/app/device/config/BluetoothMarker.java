package app.device.config;

/**
 * Interface marcadora para classes relacionadas ao Bluetooth.
 *
 */
public interface BluetoothMarker
{
    // Interface marcadora
}
