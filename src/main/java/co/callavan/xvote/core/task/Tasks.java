package co.callavan.xvote.core.task;

import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Runs work on Paper's schedulers for one plug-in. As an {@link Executor} it runs async. */
public final class Tasks implements Executor {

  private final Plugin plugin;

  public Tasks(final Plugin plugin) {
    this.plugin = plugin;
  }

  /** Off the server threads. */
  public void async(final Runnable work) {
    Bukkit.getAsyncScheduler().runNow(plugin, task -> work.run());
  }

  /** On the global region's thread. */
  public void global(final Runnable work) {
    Bukkit.getGlobalRegionScheduler().execute(plugin, work);
  }

  /** On the player's own thread; dropped when the player is gone first. */
  public void entity(final Player player, final Runnable work) {
    player.getScheduler().run(plugin, task -> work.run(), null);
  }

  /** Where the sender may be touched: the player's own thread, or the global one. */
  public void sender(final CommandSender sender, final Runnable work) {
    if (sender instanceof final Player player) {
      entity(player, work);
    } else {
      global(work);
    }
  }

  @Override
  public void execute(final Runnable work) {
    async(work);
  }

  /** Cancels this plug-in's async and global tasks. */
  public void cancel() {
    Bukkit.getAsyncScheduler().cancelTasks(plugin);
    Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
  }
}
