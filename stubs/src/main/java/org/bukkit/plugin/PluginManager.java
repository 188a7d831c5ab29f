// Stand-in for the Bukkit API: hands events to the @EventHandler methods of listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** Every handler whose parameter type the event is an instance of gets it, in the order registered. */
    public void callEvent(Event event) throws ReflectiveOperationException {
        for (Map.Entry<Listener, Method> handler : handlers) {
            Method method = handler.getValue();
            boolean skip = event.isCancelled() && method.getAnnotation(EventHandler.class).ignoreCancelled();
            if (!skip && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(handler.getKey(), event);
            }
        }
    }
}
