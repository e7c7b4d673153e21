// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server. */
public interface Server {

  String getName();

  String getVersion();

  boolean getOnlineMode();

  Logger getLogger();

  Collection<? extends Player> getOnlinePlayers();

  Player getPlayer(UUID id);

  Player getPlayerExact(String name);

  /** Never null: a player the server never met has no name. */
  OfflinePlayer getOfflinePlayer(UUID id);

  /** A player who joined before, by name, or null. */
  OfflinePlayer getOfflinePlayerIfCached(String name);

  PlayerProfile createProfile(UUID id, String name);

  PluginManager getPluginManager();

  ServicesManager getServicesManager();

  BukkitScheduler getScheduler();

  GlobalRegionScheduler getGlobalRegionScheduler();

  AsyncScheduler getAsyncScheduler();

  CommandMap getCommandMap();

  ConsoleCommandSender getConsoleSender();

  ItemFactory getItemFactory();

  boolean isPrimaryThread();

  /** Runs a command line (no slash) as the sender; only on the server thread. */
  boolean dispatchCommand(CommandSender sender, String commandLine);
}
