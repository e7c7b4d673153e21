// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Bukkit's scheduler: here only the next-tick task bStats uses. */
public interface BukkitScheduler {

  /** Runs the task on the server thread at the next tick. */
  BukkitTask runTask(Plugin plugin, Runnable task);

  void cancelTasks(Plugin plugin);
}
