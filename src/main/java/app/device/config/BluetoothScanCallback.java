package app.device.config;

import android.bluetooth.BluetoothDevice;

/**
 * Declares the same three callbacks as BluetoothScanListener, in a different order. The two types
 * are unrelated, so a class must implement each one to be passed as that type.
 */
public interface BluetoothScanCallback{
    /**
     * Метод-обработчик завершения поиска bluetooth устройств
     */
    void onScanBluetoothFinished();

    /**
     * Метод-обработчик ошибки поиска bluetooth устройств
     * @param e ошибка
     */
    void onErrorBluetoothDiscover(String e);

    /**
     * Метод-обработчик события нахождения bluetooth устройства
     *
     * @param btd найденное bt-устройство
     * @param rssi сила сигнала
     */
    void onFoundBluetoothDevice(BluetoothDevice btd, int rssi);
}
