package com.elremex;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Plays JavaScript's side of the bridge: records every event the native modules emit. */
public class JsBridge extends ReactApplicationContext {

    /** One emitted event: its name and its payload. */
    public static class Event {
        public final String name;
        public final ReadableMap data;

        Event(String name, ReadableMap data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    public final List<Event> events = new ArrayList<>();

    public JsBridge(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalStateException("no JavaScript module " + jsInterface.getName());
        }
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        events.add(new Event((String) args[0], (ReadableMap) args[1]));
                    }
                    return null;
                });
    }

    public List<ReadableMap> events(String name) {
        List<ReadableMap> found = new ArrayList<>();
        for (Event e : events) {
            if (e.name.equals(name)) found.add(e.data);
        }
        return found;
    }
}
