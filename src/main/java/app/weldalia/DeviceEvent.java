package app.weldalia;

/**
 * A ROSpec event of an LLRP reader (LlrpListener.onRoSpecEvent). It carries no data here.
 */
public class DeviceEvent {
}
