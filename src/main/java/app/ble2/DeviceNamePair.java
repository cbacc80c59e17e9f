/*
 * Serializable name and value string pair fixed at construction, with no getters.
 */
package app.ble2;

import java.io.Serializable;

public class DeviceNamePair implements Serializable {
    private String name;
    private String value;

    public DeviceNamePair( String name, String value ) {
        this.name = name;
        this.value = value;
    }

}
