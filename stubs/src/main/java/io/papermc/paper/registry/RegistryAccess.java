// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package io.papermc.paper.registry;

import org.bukkit.Bukkit;
import org.bukkit.Registry;

/** The server's registries. */
public interface RegistryAccess {

  /** The running server's registries (the stand-in server provides them). */
  static RegistryAccess registryAccess() {
    return (RegistryAccess) Bukkit.getServer();
  }

  /** @throws IllegalArgumentException for a registry the server doesn't have */
  <T> Registry<T> getRegistry(RegistryKey<T> key);
}
