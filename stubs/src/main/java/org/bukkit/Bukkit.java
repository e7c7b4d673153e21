// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, reached statically. */
public final class Bukkit {

  private static Server server;

  private Bukkit() {}

  public static Server getServer() {
    return server;
  }

  /** Set once, by the server as it starts. */
  public static void setServer(final Server server) {
    if (Bukkit.server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
    Bukkit.server = server;
  }

  public static String getName() {
    return server.getName();
  }

  public static String getVersion() {
    return server.getVersion();
  }

  public static boolean getOnlineMode() {
    return server.getOnlineMode();
  }

  public static Collection<? extends Player> getOnlinePlayers() {
    return server.getOnlinePlayers();
  }

  public static Player getPlayer(final UUID id) {
    return server.getPlayer(id);
  }

  public static Player getPlayerExact(final String name) {
    return server.getPlayerExact(name);
  }

  public static OfflinePlayer getOfflinePlayer(final UUID id) {
    return server.getOfflinePlayer(id);
  }

  public static OfflinePlayer getOfflinePlayerIfCached(final String name) {
    return server.getOfflinePlayerIfCached(name);
  }

  public static PlayerProfile createProfile(final UUID id, final String name) {
    return server.createProfile(id, name);
  }

  public static PluginManager getPluginManager() {
    return server.getPluginManager();
  }

  public static ServicesManager getServicesManager() {
    return server.getServicesManager();
  }

  public static BukkitScheduler getScheduler() {
    return server.getScheduler();
  }

  public static GlobalRegionScheduler getGlobalRegionScheduler() {
    return server.getGlobalRegionScheduler();
  }

  public static AsyncScheduler getAsyncScheduler() {
    return server.getAsyncScheduler();
  }

  public static ConsoleCommandSender getConsoleSender() {
    return server.getConsoleSender();
  }

  public static ItemFactory getItemFactory() {
    return server.getItemFactory();
  }

  public static boolean isPrimaryThread() {
    return server.isPrimaryThread();
  }

  public static boolean dispatchCommand(final CommandSender sender, final String commandLine) {
    return server.dispatchCommand(sender, commandLine);
  }
}
