// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.scheduler;

/** A task of the {@link BukkitScheduler}. */
public interface BukkitTask {

  void cancel();
}
