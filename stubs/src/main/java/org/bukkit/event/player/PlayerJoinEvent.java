// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player joins the server. */
public class PlayerJoinEvent extends PlayerEvent {

  private static final HandlerList HANDLERS = new HandlerList();

  private final Component joinMessage;

  public PlayerJoinEvent(final Player player, final Component joinMessage) {
    super(player);
    this.joinMessage = joinMessage;
  }

  /** What everyone is told; null tells nobody. */
  public Component joinMessage() {
    return this.joinMessage;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
