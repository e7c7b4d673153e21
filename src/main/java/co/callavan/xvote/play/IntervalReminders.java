package co.callavan.xvote.play;

import co.callavan.xvote.XVote;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sweeps every online player on a repeating timer and sends the reminder.
 *
 * <p>The sweep runs on the global region scheduler, and each reminder is then
 * run on that player's own scheduler.
 */
public final class IntervalReminders implements co.callavan.xvote.core.Module {
  private final XVote plugin;
  private final int minutes;
  private ScheduledTask task;

  public IntervalReminders(final XVote plugin, final int minutes) {
    this.plugin = plugin;
    this.minutes = minutes;
  }

  @Override
  public void enable() {
    // Minutes become ticks at 20 per second, so 5 minutes is 6000 ticks. The first sweep also
    // waits one full interval.
    final long every = minutes * 60L * 20L;
    task =
        Bukkit.getGlobalRegionScheduler()
            .runAtFixedRate(
                plugin,
                t -> {
                  // This global task only loops. Each reminder runs on that player's own
                  // scheduler, where the player may be touched.
                  for (final Player player : Bukkit.getOnlinePlayers()) {
                    // Run on the player's own thread.
                    plugin.tasks().entity(player, () -> plugin.remind(player));
                  }
                },
                every,
                every);
  }

  @Override
  public void disable() {
    if (task != null) {
      task.cancel();
      task = null;
    }
  }
}
