// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** A player by id, with the name the server knows them by, or null. */
record Known(UUID id, String name) implements OfflinePlayer {

  @Override
  public UUID getUniqueId() {
    return this.id;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public boolean isOnline() {
    return Bukkit.getPlayer(this.id) != null;
  }
}
