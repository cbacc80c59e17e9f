package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * A list of devices (or of anything else that names itself), found by address: the address of
 * an element is what its toString() returns.
 */
public class DeviceList<T> extends ArrayList<T>
{
    /**
     * Returns the index of the first element whose toString equals address exactly, or -1 when
     * there is none. A null address and null elements never match.
     */
    private int indexOfAddress(String address)
    {
        if (address != null)
        {
            for (int i = 0; i < size(); i++)
            {
                T item = get(i);
                // From API 33 on BluetoothDevice.toString() masks most of the address, so a
                // BluetoothDevice is found by getAddress()
                if (item != null && address.equals(item instanceof BluetoothDevice
                        ? ((BluetoothDevice) item).getAddress() : item.toString()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the first element with this address
     *
     * @param address
     * @return the element, or null when no element has this address
     */
    public T get(String address)
    {
        int index = indexOfAddress(address);
        return index >= 0 ? get(index) : null;
    }

    /**
     * Removes the first element with this address. Nothing happens when no element has it.
     *
     * @param address
     */
    public void removeByAddress(String address)
    {
        int index = indexOfAddress(address);
        if (index >= 0)
        {
            remove(index);
        }
    }

    /**
     * Puts the element in the place of the first element with this address
     *
     * @param address
     * @param device
     * @return the index of the replaced element, or -1 (list unchanged) when no element has this address
     */
    public int replaceDevice(String address, T device)
    {
        int index = indexOfAddress(address);
        if (index >= 0)
        {
            set(index, device);
        }
        return index;
    }
}
