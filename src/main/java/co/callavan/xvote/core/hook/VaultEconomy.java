package co.callavan.xvote.core.hook;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Money through Vault's {@code Economy} service.
 *
 * <p>
 * Vault is a soft dependency: calling into this class does not cause Vault's classes to load, so it is safe even on a server without
 * it. When no economy plugin answers, {@link #ready()} is false, and {@link #has}, {@link #take} and {@link #give} are false too.
 *
 * <p>
 * The Vault classes are referenced only from {@link VaultHook}, which is not created before {@link #installed()} has confirmed
 * Vault is enabled.
 */
public final class VaultEconomy {

  /**
   * Null until Vault is enabled; once created, the hook is kept for the life of this object.
   */
  private VaultHook hook;

  /** Whether Vault is enabled. Safe to call at any time. */
  public boolean installed() {
    return Bukkit.getPluginManager().isPluginEnabled("Vault");
  }

  /** The Vault hook, created the first time anything asks once Vault is enabled. */
  private VaultHook hook() {
    // While Vault is not enabled nothing is stored, so a call after Vault enables still creates
    // the hook.
    if (this.hook == null && this.installed()) {
      this.hook = new VaultHook();
    }
    return this.hook;
  }

  /** Whether an economy plugin is actually installed and answering. */
  public boolean ready() {
    final VaultHook hook = this.hook();
    return hook != null && hook.ready();
  }

  /** Whether the player can afford {@code amount}. */
  public boolean has(final OfflinePlayer player, final double amount) {
    final VaultHook hook = this.hook();
    return hook != null && hook.has(player, amount);
  }

  /** Withdraws {@code amount} if the player has it. */
  public boolean take(final OfflinePlayer player, final double amount) {
    final VaultHook hook = this.hook();
    return hook != null && hook.take(player, amount);
  }

  /** Deposits {@code amount} to the player. */
  public boolean give(final OfflinePlayer player, final double amount) {
    final VaultHook hook = this.hook();
    return hook != null && hook.give(player, amount);
  }

  /** Zero when no economy answers. */
  public double balance(final OfflinePlayer player) {
    final VaultHook hook = this.hook();
    // Zero both when Vault is missing and when Vault has no economy, so a zero balance does not
    // tell the two apart.
    return hook == null ? 0.0D : hook.balance(player);
  }

  /** {@code null} when there is nothing to format with. */
  public String format(final double amount) {
    final VaultHook hook = this.hook();
    // Callers must handle null here, both when Vault is missing and when no economy answers.
    return hook == null ? null : hook.format(amount);
  }
}
