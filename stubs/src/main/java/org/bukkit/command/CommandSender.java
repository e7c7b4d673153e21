// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

/** Someone who runs commands and is told things: a player or the console. */
public interface CommandSender extends Audience, Permissible {

  String getName();

  /** A plain line of text. */
  void sendMessage(String message);
}
