package protocol;

/**
 * TruConnect commands of the BLE-name lookup, in the short form the device takes in remote command
 * mode ("set sy c e 0" is system.cmd.echo off), each ended by "\r\n".
 */
public abstract class BleCommandBuilder {

    // Echo of the commands sent: true turns it off, so replies hold only the answer.
    public static String echoCommand(boolean turnOff) {
        return String.format("set sy c e %d\r\n", turnOff ? 0 : 1);
    }

    // Response header "R<code><length>\r\n" before every reply: true turns it on.
    public static String responseHeaderCommand(boolean enable) {
        return String.format("set sy c h %d\r\n", enable ? 1 : 0);
    }
}
