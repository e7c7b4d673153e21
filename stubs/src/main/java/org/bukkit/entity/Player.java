// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** A player on the server. */
public interface Player extends OfflinePlayer, CommandSender {

  @Override
  String getName();

  /** Runs tasks while this player is on the server. */
  EntityScheduler getScheduler();

  PlayerInventory getInventory();

  /** Whether this player sees the other one (nobody hides here). */
  boolean canSee(Player player);
}
