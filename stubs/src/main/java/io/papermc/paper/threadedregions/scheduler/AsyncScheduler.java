// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks on a pool of threads, off the server thread. */
public interface AsyncScheduler {

  ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

  void cancelTasks(Plugin plugin);
}
