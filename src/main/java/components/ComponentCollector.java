package components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import components.c_2;
import w5.d_2;
import w5.i_2;

public class ComponentCollector implements i_2 {

    // Runs the component's own factory between the named begin and end calls.
    private static Object createWithTrace(String name, w5.c_2 component, d_2 container) {
        // The end call sits in finally, so it still runs when the factory throws.
        try {
            c_2.b(name);
            return component.h().a(container);
        } finally {
            c_2.a();
        }
    }

    @Override // w5.i_2
    public List a(ComponentRegistrar componentRegistrar) {
        ArrayList components = new ArrayList();
        Iterator iterator = componentRegistrar.getComponents().iterator();
        while (iterator.hasNext()) {
            w5.c_2 component = (w5.c_2) iterator.next();
            String name = component.i();
            if (name != null) {
                // The lambda captures this copy because component is reassigned and so can't be
                // captured itself.
                w5.c_2 original = component;
                // Only components with a non-null name get their factory wrapped; the rest pass
                // through unchanged.
                component = original.t(container -> createWithTrace(name, original, container));
            }
            components.add(component);
        }
        return components;
    }
}
