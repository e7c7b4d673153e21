// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event;

/** An event a listener can stop. */
public interface Cancellable {

  boolean isCancelled();

  void setCancelled(boolean cancel);
}
