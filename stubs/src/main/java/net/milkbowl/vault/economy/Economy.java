// Stand-in for Vault's API: not the real plugin, only what xVote calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plugin, reached through Vault. */
public interface Economy {

  /** The amount as the economy writes money. */
  String format(double amount);

  double getBalance(OfflinePlayer player);

  boolean has(OfflinePlayer player, double amount);

  EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

  EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
