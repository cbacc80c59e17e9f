package events;

/**
 * Stand-in for the telemetry SDK's network status event (the SDK core is not served): the event
 * NetworkMonitor adds when connectivity flips. Events of the same state are equal.
 */
public class NetworkStatusEvent {
    private Boolean online;

    /** Sets whether the device is online and returns the event. */
    public NetworkStatusEvent create(Boolean online) {
        this.online = online;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetworkStatusEvent && java.util.Objects.equals(online, ((NetworkStatusEvent) o).online);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(online);
    }

    @Override
    public String toString() {
        return "NetworkStatusEvent{online=" + online + "}";
    }
}
