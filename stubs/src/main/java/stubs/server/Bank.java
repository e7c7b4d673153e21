// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** An economy in memory: every player starts at 0. */
final class Bank implements Economy {

  /**
   * Balances live only in this map for one run, unlike an economy plugin that stores them; a
   * player with no entry reads as 0, and format shows 1234.5 as $1,234.50.
   */
  private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

  @Override
  public String format(final double amount) {
    return String.format(Locale.ROOT, "$%,.2f", amount);
  }

  @Override
  public double getBalance(final OfflinePlayer player) {
    return this.balances.getOrDefault(player.getUniqueId(), 0.0D);
  }

  @Override
  public boolean has(final OfflinePlayer player, final double amount) {
    return this.getBalance(player) >= amount;
  }

  @Override
  public synchronized EconomyResponse withdrawPlayer(final OfflinePlayer player, final double amount) {
    final double balance = this.getBalance(player);
    if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
    if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
    this.balances.put(player.getUniqueId(), balance - amount);
    return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
  }

  @Override
  public synchronized EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
    final double balance = this.getBalance(player);
    if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
    this.balances.put(player.getUniqueId(), balance + amount);
    return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
  }
}
