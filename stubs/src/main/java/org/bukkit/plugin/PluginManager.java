// Stand-in for Bukkit's PluginManager: runs a listener's @EventHandler methods for the events
// the server fires, by their event's type.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
    private final Map<Method, Listener> handlers=new LinkedHashMap<Method, Listener>();

    public void registerEvents(Listener listener, JavaPlugin plugin)
    {
        for(Method method : listener.getClass().getMethods())
        {
            if(method.isAnnotationPresent(EventHandler.class) && method.getParameterCount()==1) handlers.put(method, listener);
        }
    }
    public void callEvent(Object event)
    {
        for(Map.Entry<Method, Listener> handler : handlers.entrySet())
        {
            if(!handler.getKey().getParameterTypes()[0].isInstance(event)) continue;
            try
            {
                handler.getKey().invoke(handler.getValue(), event);
            }
            catch(ReflectiveOperationException oops)
            {
                // As a server does, a handler's failure is reported and the event goes on.
                System.out.println("Could not pass " + event.getClass().getSimpleName() + ": " + oops.getCause());
            }
        } // for
    } // callEvent()
} // PluginManager
