// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** The plugins, their listeners and the registered permissions. */
public interface PluginManager {

  Plugin getPlugin(String name);

  boolean isPluginEnabled(String name);

  /** Registers each {@code @EventHandler} method of the listener. */
  void registerEvents(Listener listener, Plugin plugin);

  /** Hands the event to its listeners, by priority; a listener's exception is logged. */
  void callEvent(Event event);

  /** @throws IllegalArgumentException when a permission of that name exists */
  void addPermission(Permission permission);

  Permission getPermission(String name);
}
