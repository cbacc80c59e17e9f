package app.device.config;

import android.bluetooth.BluetoothDevice;

/**
 * Callback для получения результатов от поиска устройств.
 */
public interface BluetoothScanListener {
    /**
     * Метод-обработчик событий обнаружения Bluetooth устройства
     *
     * @param ble Bluetooth устройство
     * @param rssi сила сигнала
     */
    void onFoundBluetoothDevice(BluetoothDevice ble, int rssi);

    /**
     * Метод-обработчик события завершения поиска Bluetooth устройств
     */
    void onScanBluetoothFinished();

    /**
     * Метод-обработчик события ошибки, которая возникла во время поиска
     * Bluetooth устройств
     *
     * @param error ошибка
     */
    void onErrorBluetoothDiscover(String error);
}
