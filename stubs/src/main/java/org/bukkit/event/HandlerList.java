// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, by priority. Each event class holds one statically. */
public class HandlerList {

  /** Every handler list made, so a listener or plugin can leave all of them. */
  private static final List<HandlerList> ALL = new ArrayList<>();

  private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
  private volatile RegisteredListener[] handlers = new RegisteredListener[0];

  public HandlerList() {
    for (final EventPriority priority : EventPriority.values()) this.slots.put(priority, new ArrayList<>());
    synchronized (ALL) {
      ALL.add(this);
    }
  }

  public synchronized void register(final RegisteredListener listener) {
    this.slots.get(listener.getPriority()).add(listener);
    this.bake();
  }

  public synchronized void unregister(final Listener listener) {
    this.slots.values().forEach(slot -> slot.removeIf(registered -> registered.getListener() == listener));
    this.bake();
  }

  public synchronized void unregister(final Plugin plugin) {
    this.slots.values().forEach(slot -> slot.removeIf(registered -> registered.getPlugin() == plugin));
    this.bake();
  }

  /** Takes the listener out of every handler list. */
  public static void unregisterAll(final Listener listener) {
    synchronized (ALL) {
      ALL.forEach(list -> list.unregister(listener));
    }
  }

  /** Takes every listener of the plugin out of every handler list. */
  public static void unregisterAll(final Plugin plugin) {
    synchronized (ALL) {
      ALL.forEach(list -> list.unregister(plugin));
    }
  }

  /** The listeners, lowest priority first. */
  public RegisteredListener[] getRegisteredListeners() {
    return this.handlers;
  }

  private void bake() {
    final List<RegisteredListener> all = new ArrayList<>();
    this.slots.values().forEach(all::addAll);
    this.handlers = all.toArray(new RegisteredListener[0]);
  }
}
