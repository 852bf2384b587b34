package app.components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import yd.g_2;
import yd.i_2;
import yd.n_2;

public class ComponentTracingRegistrar implements n_2 {
    // Wraps the factory of every named component so that its creation runs inside a trace section.
    @Override
    public List<g_2<?>> a(ComponentRegistrar componentRegistrar) {
        // A new list is returned; the registrar's own list is not modified.
        List list = new ArrayList();
        for (g_2<?> next : componentRegistrar.getComponents()) {
            String componentName = next.l();
            // Components without a name are added unchanged, with no trace section.
            if (componentName != null) {
                // Keeps the unwrapped component, whose factory the wrapper calls; the loop
                // variable is reassigned to the wrapped copy.
                final g_2<?> component = next;
                next = next.E(container -> traceComponent(componentName, component, container));
            }
            list.add(next);
        }
        return list;
    }

    /**
     * The finally block ends the section even when the factory throws, so begin and end calls
     * always stay paired.
     */
    public static Object traceComponent(String name, g_2<?> component, i_2 container) {
        try {
            ComponentTrace.beginSection(name);
            return component.k().a(container);
        } finally {
            ComponentTrace.endSection();
        }
    }
}
