// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

/** One provider of a service. */
public final class RegisteredServiceProvider<T> {

  private final Class<T> service;
  private final Plugin plugin;
  private final T provider;
  private final ServicePriority priority;

  public RegisteredServiceProvider(final Class<T> service, final T provider, final ServicePriority priority, final Plugin plugin) {
    this.service = service;
    this.plugin = plugin;
    this.provider = provider;
    this.priority = priority;
  }

  public Class<T> getService() {
    return this.service;
  }

  public Plugin getPlugin() {
    return this.plugin;
  }

  public T getProvider() {
    return this.provider;
  }

  public ServicePriority getPriority() {
    return this.priority;
  }
}
