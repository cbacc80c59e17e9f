/*
 * Wraps each component from a registrar so that a named component's factory runs inside a trace
 * section pushed under its name and popped afterwards. processRegistrar returns a new list in the
 * registrar's order, and components with a null name pass through unchanged. createWithTrace is
 * the body that each wrapped factory calls.
 */
package components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

public class ComponentCollector implements ComponentRegistrarProcessor {

    // Runs the component's own factory between the named begin and end calls.
    private static Object createWithTrace(String name, Component component, ComponentContainer container) {
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(container);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

    @Override // w5.i_2
    public List processRegistrar(ComponentRegistrar componentRegistrar) {
        ArrayList components = new ArrayList();
        Iterator iterator = componentRegistrar.getComponents().iterator();
        while (iterator.hasNext()) {
            Component component = (Component) iterator.next();
            String name = component.getName();
            if (name != null) {
                // The loop variable is reassigned just below, so the lambda captures this
                // unchanging copy of the unwrapped component instead.
                Component original = component;
                component = original.withFactory(container -> createWithTrace(name, original, container));
            }
            components.add(component);
        }
        return components;
    }
}
