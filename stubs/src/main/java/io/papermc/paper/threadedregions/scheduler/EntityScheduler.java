// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks for one entity while it exists. When it is gone first, {@code retired} runs instead
 * (if not null); once it is gone, nothing is taken and the call answers null.
 */
public interface EntityScheduler {

  /** Runs at the next tick. */
  ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

  ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
