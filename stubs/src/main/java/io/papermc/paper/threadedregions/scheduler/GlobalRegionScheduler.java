// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the server thread, by ticks (20 a second). */
public interface GlobalRegionScheduler {

  /** Runs at the next tick. */
  void execute(Plugin plugin, Runnable run);

  /** Runs at the next tick. */
  ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

  /** @param initialDelayTicks at least 1; @param periodTicks at least 1 */
  ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);

  void cancelTasks(Plugin plugin);
}
