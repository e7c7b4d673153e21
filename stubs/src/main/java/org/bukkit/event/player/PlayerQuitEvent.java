// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player quits the server. */
public class PlayerQuitEvent extends PlayerEvent {

  private static final HandlerList HANDLERS = new HandlerList();

  private final Component quitMessage;

  public PlayerQuitEvent(final Player player, final Component quitMessage) {
    super(player);
    this.quitMessage = quitMessage;
  }

  /** What everyone is told; null tells nobody. */
  public Component quitMessage() {
    return this.quitMessage;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
