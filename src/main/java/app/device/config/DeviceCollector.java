package app.device.config;

import app.bluetooth.DeviceList;

import android.bluetooth.BluetoothDevice;

/**
 * Coletor de dispositivos descobertos.
 *
 */
public class DeviceCollector
{
    /**
     * Holds the list it was given, not a copy, so clear() also empties the caller's DeviceList.
     */
    private DeviceList devices;

    //-----------------------------------------------------------------------------------------
    /**
     * Construtor do DeviceCollector.
     *
     * @param deviceList lista de dispositivos
     */
    DeviceCollector(DeviceList deviceList) {
        this.devices = deviceList;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Adiciona dispositivo se não existir na lista.
     *
     * @param device dispositivo Bluetooth
     * @return true se adicionado
     */
    boolean addIfNew(BluetoothDevice device)
    {
        if(device != null) {
            // Duplicates are detected by address alone. A null device is never added and returns
            // false.
            boolean exists = (devices.get(device.getAddress()) != null);
            if (!exists) {
                // Returns the list's own add result, so true means the device was really stored.
                return devices.add(device);
            }
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Limpa a lista de dispositivos.
     */
    void clear() {
        devices.clear();
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Retorna o tamanho da lista de dispositivos.
     *
     * @return tamanho
     */
    public int size() {
        return devices.size();
    }
}
