// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit;

import net.kyori.adventure.key.Key;

/** A server registry of things by key. */
public interface Registry<T> {

  /** The entry, or null when there is none. */
  T get(Key key);
}
