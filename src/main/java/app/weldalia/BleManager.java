package app.weldalia;

/**
 * A reader state or error event: the reader's address and its message text, carried in
 * Message.obj of the reader messages (id 157).
 */
public class BleManager {

    public String address;
    public String message;

    public BleManager(String address, String message) {
        this.address = address;
        this.message = message;
    }
}
