// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {

  protected Player player;

  public PlayerEvent(final Player who) {
    this.player = who;
  }

  public final Player getPlayer() {
    return this.player;
  }
}
