// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit;

import java.util.UUID;

/** A player the server may know of, online or not. */
public interface OfflinePlayer {

  UUID getUniqueId();

  /** Null when the server never met them. */
  String getName();

  boolean isOnline();
}
