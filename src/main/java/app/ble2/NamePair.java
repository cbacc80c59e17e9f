/*
 * Serializable name and value string pair set at construction and read back through getName and
 * getValue.
 */
package app.ble2;

import java.io.Serializable;

public class NamePair implements Serializable{
    private String name;
    private String value;

    public NamePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {return value;}
    public String getName() {return name;}
}
