package co.callavan.xvote.core.hook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Every Vault class, in one place.
 *
 * <p>
 * A class that names {@link Economy} cannot be loaded on a server without Vault, and Java loads a class only when it is first used.
 * Keeping the names here, inside methods, means they are only looked up once {@code VaultEconomy} has checked the plugin is enabled.
 */
final class VaultHook {

  /** The registered economy service, or null when nothing answers. */
  private static Economy economy() {
    // The service is looked up on every call rather than kept, so an economy that registers later
    // is still found.
    final RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
    return registration == null ? null : registration.getProvider();
  }

  boolean ready() {
    return economy() != null;
  }

  boolean has(final OfflinePlayer player, final double amount) {
    final Economy economy = economy();
    // A zero or negative amount counts as affordable without asking the economy.
    return economy != null && (amount <= 0 || economy.has(player, amount));
  }

  boolean take(final OfflinePlayer player, final double amount) {
    final Economy economy = economy();
    if (economy == null) return false;
    // A zero or negative amount succeeds without calling the economy at all.
    if (amount <= 0) return true;
    // Withdraws only after the balance check passes; the result is the economy's own transaction
    // result.
    return economy.has(player, amount) && economy.withdrawPlayer(player, amount).transactionSuccess();
  }

  boolean give(final OfflinePlayer player, final double amount) {
    final Economy economy = economy();
    if (economy == null) return false;
    // A zero or negative deposit succeeds without calling the economy.
    return amount <= 0 || economy.depositPlayer(player, amount).transactionSuccess();
  }

  double balance(final OfflinePlayer player) {
    final Economy economy = economy();
    return economy == null ? 0.0D : economy.getBalance(player);
  }

  String format(final double amount) {
    final Economy economy = economy();
    return economy == null ? null : economy.format(amount);
  }
}
