// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugins in load order, their event listeners, and the registered permissions. */
final class Plugins implements PluginManager {

  private final Logger log;
  private final Host host;
  private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
  private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

  Plugins(final Logger log, final Host host) {
    this.log = log;
    this.host = host;
  }

  synchronized void add(final JavaPlugin plugin) {
    if (this.plugins.putIfAbsent(plugin.getName(), plugin) != null) {
      throw new IllegalArgumentException("Two plugins are named " + plugin.getName());
    }
  }

  /** Loaded plugins that aren't enabled, each after those of its soft dependencies that are here. */
  synchronized List<JavaPlugin> enableOrder() {
    final List<JavaPlugin> waiting = new ArrayList<>();
    this.plugins.values().stream().filter(plugin -> !plugin.isEnabled()).forEach(waiting::add);
    final List<JavaPlugin> order = new ArrayList<>();
    while (!waiting.isEmpty()) {
      JavaPlugin next = waiting.get(0);
      for (final JavaPlugin plugin : waiting) {
        // Only softdepend orders enabling; depend and loadbefore are ignored, and when all that
        // remain wait on each other the first one still goes. For example, with A soft-depending
        // on B and both waiting, B is picked first, then A.
        if (plugin.getDescription().getSoftDepend().stream().noneMatch(name -> waiting.stream().anyMatch(p -> p.getName().equals(name)))) {
          next = plugin;
          break;
        }
      }
      waiting.remove(next);
      order.add(next);
    }
    return order;
  }

  void enable(final JavaPlugin plugin) {
    this.log.info("Enabling " + plugin.getDescription().getFullName());
    try {
      plugin.setEnabled(true);
    } catch (final Throwable failed) {
      this.log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), failed);
      this.disable(plugin);
    }
  }

  /** onDisable, then its tasks, services and listeners go. */
  void disable(final JavaPlugin plugin) {
    if (!plugin.isEnabled()) return;
    this.log.info("Disabling " + plugin.getDescription().getFullName());
    try {
      plugin.setEnabled(false);
    } catch (final Throwable failed) {
      this.log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), failed);
    }
    this.host.cancelTasks(plugin);
    this.host.getServicesManager().unregisterAll(plugin);
    HandlerList.unregisterAll(plugin);
  }

  /** Every plugin, the last loaded first. */
  synchronized List<JavaPlugin> reversed() {
    return new ArrayList<>(this.plugins.values()).reversed();
  }

  @Override
  public synchronized Plugin getPlugin(final String name) {
    return this.plugins.get(name);
  }

  @Override
  public boolean isPluginEnabled(final String name) {
    final Plugin plugin = this.getPlugin(name);
    return plugin != null && plugin.isEnabled();
  }

  @Override
  public void registerEvents(final Listener listener, final Plugin plugin) {
    if (!plugin.isEnabled()) {
      throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
    }
    final Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
    methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
    for (final Method method : methods) {
      final EventHandler handler = method.getAnnotation(EventHandler.class);
      if (handler == null || method.isBridge() || method.isSynthetic()) continue;
      if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
        this.log.severe(plugin.getName() + " has an invalid @EventHandler " + method + " in " + listener.getClass());
        continue;
      }
      final Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
      method.setAccessible(true);
      handlers(type)
          .register(
              new RegisteredListener(
                  listener,
                  (target, event) -> {
                    if (!type.isInstance(event)) return;
                    try {
                      method.invoke(target, event);
                    } catch (final InvocationTargetException failed) {
                      throw new EventException(failed.getCause());
                    } catch (final ReflectiveOperationException failed) {
                      throw new EventException(failed);
                    }
                  },
                  handler.priority(),
                  plugin,
                  handler.ignoreCancelled()));
    }
  }

  /** The event class's static getHandlerList(), looked for up its superclasses. */
  private static HandlerList handlers(final Class<? extends Event> type) {
    for (Class<?> at = type; at != null && Event.class.isAssignableFrom(at); at = at.getSuperclass()) {
      try {
        final Method getter = at.getDeclaredMethod("getHandlerList");
        getter.setAccessible(true);
        return (HandlerList) getter.invoke(null);
      } catch (final NoSuchMethodException notHere) {
        // Look in the superclass.
      } catch (final ReflectiveOperationException failed) {
        throw new IllegalPluginAccessException("getHandlerList of " + at.getName() + " failed: " + failed);
      }
    }
    throw new IllegalPluginAccessException(
        "Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
  }

  @Override
  public void callEvent(final Event event) {
    // Paper throws IllegalStateException when an event's asynchronous flag does not match the
    // calling thread; no such check is made here.
    for (final RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
      if (!listener.getPlugin().isEnabled()) continue;
      try {
        listener.callEvent(event);
      } catch (final EventException failed) {
        this.log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + listener.getPlugin().getName(), failed.getCause());
      } catch (final Throwable failed) {
        this.log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + listener.getPlugin().getName(), failed);
      }
    }
  }

  @Override
  public void addPermission(final Permission permission) {
    final String name = permission.getName().toLowerCase(Locale.ROOT);
    if (this.permissions.putIfAbsent(name, permission) != null) {
      throw new IllegalArgumentException("The permission " + name + " is already defined!");
    }
  }

  @Override
  public Permission getPermission(final String name) {
    return this.permissions.get(name.toLowerCase(Locale.ROOT));
  }

  /** A registered permission follows its default; an unknown one is for operators. */
  boolean has(final boolean op, final String name) {
    final Permission permission = this.getPermission(name);
    return (permission == null ? Permission.DEFAULT_PERMISSION : permission.getDefault()).getValue(op);
  }
}
