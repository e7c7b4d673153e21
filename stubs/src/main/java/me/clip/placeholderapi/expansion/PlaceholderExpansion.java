// Stand-in for PlaceholderAPI: not the real plugin, only what xVote calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** Answers the placeholders {@code %identifier_params%}. */
public abstract class PlaceholderExpansion {

  public abstract String getIdentifier();

  public abstract String getAuthor();

  public abstract String getVersion();

  /** Whether it stays registered across PlaceholderAPI reloads. */
  public boolean persist() {
    return false;
  }

  /** The value of {@code params} for the player (who may be null); null leaves the placeholder as it is. */
  public String onRequest(final OfflinePlayer player, final String params) {
    return null;
  }

  /** False when an expansion with this identifier is registered already. */
  public boolean register() {
    return PlaceholderAPI.register(this);
  }

  public boolean unregister() {
    return PlaceholderAPI.unregister(this);
  }
}
