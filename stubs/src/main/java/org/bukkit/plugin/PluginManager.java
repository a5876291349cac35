// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, Plugin plugin) { }

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, unlike Bukkit, which also registers the listener
        // class's own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, plugin));
            }
        }
    }

    /** Calls each handler whose parameter takes the event, in the order they were registered. */
    public void callEvent(Event event) {
        // Priority is not used here, unlike Bukkit, which runs a listener's handlers by
        // EventPriority.
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                server.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.listener.getClass().getSimpleName());
                (e.getCause() != null ? e.getCause() : e).printStackTrace(server.out);
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException e) {
            e.printStackTrace(server.out);
        }
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.commands.values().removeIf(command -> command.getPlugin() == plugin);
        server.cancelTasks(plugin);
    }
}
