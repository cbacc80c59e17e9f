/*
 * Carries one named event and its payload map for a given surface and view, handing both back
 * unchanged when the event dispatcher asks for the name and the data.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public final class DataEvent extends Event {

    private final String eventName;
    private final WritableMap eventData;

    public DataEvent(String eventName, WritableMap payload, int surfaceId, int viewId) {
        super(surfaceId, viewId);
        // A null name throws here, while a null payload is accepted and stored as is.
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        this.eventName = eventName;
        this.eventData = payload;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    protected WritableMap getEventData() {
        return eventData;
    }
}
