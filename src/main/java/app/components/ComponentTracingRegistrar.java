/*
 * Processes a Firebase registrar's components before they are registered. processRegistrar builds
 * a new list in the registrar's order, giving each component that has a name a factory that calls
 * traceComponent; traceComponent then runs the original factory between Android Trace begin and
 * end calls.
 */
package app.components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

public class ComponentTracingRegistrar implements ComponentRegistrarProcessor {
    // Wraps the factory of every named component so that its creation runs inside a trace section.
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
        List list = new ArrayList();
        for (Component<?> next : componentRegistrar.getComponents()) {
            String componentName = next.getName();
            // Components without a name are added to the result unchanged.
            if (componentName != null) {
                // A final copy is captured because the lambda cannot use next, which is reassigned
                // on the following line.
                final Component<?> component = next;
                next = ((Component) next).withFactory(container -> traceComponent(componentName, component, container));
            }
            list.add(next);
        }
        return list;
    }

    public static Object traceComponent(String name, Component<?> component, ComponentContainer container) {
        // The finally block ends the section even when the factory throws, so begin and end calls
        // stay paired on the calling thread.
        try {
            Trace.beginSection(name);
            return component.getFactory().create(container);
        } finally {
            Trace.endSection();
        }
    }
}
