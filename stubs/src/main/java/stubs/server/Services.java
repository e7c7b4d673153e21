// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers by service, the highest priority first. */
final class Services implements ServicesManager {

  private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

  @Override
  public synchronized <T> void register(final Class<T> service, final T provider, final Plugin plugin, final ServicePriority priority) {
    final List<RegisteredServiceProvider<?>> list = this.providers.computeIfAbsent(service, key -> new ArrayList<>());
    // Registering fires no ServiceRegisterEvent here, unlike Bukkit's services manager, which
    // calls one once the provider is added.
    list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    list.sort(Comparator.comparing((RegisteredServiceProvider<?> registered) -> registered.getPriority()).reversed());
  }

  @Override
  public synchronized void unregisterAll(final Plugin plugin) {
    // No ServiceUnregisterEvent is fired for removed providers, unlike Bukkit.
    this.providers.values().forEach(list -> list.removeIf(registered -> registered.getPlugin() == plugin));
  }

  @Override
  public synchronized void unregister(final Class<?> service, final Object provider) {
    final List<RegisteredServiceProvider<?>> list = this.providers.get(service);
    if (list != null) list.removeIf(registered -> registered.getProvider() == provider);
  }

  @Override
  public <T> T load(final Class<T> service) {
    final RegisteredServiceProvider<T> registration = this.getRegistration(service);
    return registration == null ? null : registration.getProvider();
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
    final List<RegisteredServiceProvider<?>> list = this.providers.get(service);
    return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
  }
}
