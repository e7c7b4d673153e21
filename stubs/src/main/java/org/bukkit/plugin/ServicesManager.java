// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

/** Services plugins provide each other, by interface. */
public interface ServicesManager {

  <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

  void unregisterAll(Plugin plugin);

  void unregister(Class<?> service, Object provider);

  /** The winning provider, or null. */
  <T> T load(Class<T> service);

  /** The winning registration, or null. */
  <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
