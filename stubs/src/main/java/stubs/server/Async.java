// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/** The async scheduler: a pool of worker threads. */
final class Async implements AsyncScheduler {

  private final Logger log;
  private final AtomicInteger threads = new AtomicInteger();
  private final ExecutorService pool =
      Executors.newCachedThreadPool(run -> daemon(run, "Async worker #" + this.threads.incrementAndGet()));
  /** Tasks not yet done, so a plugin's can be cancelled. */
  private final Set<Task> live = ConcurrentHashMap.newKeySet();
  /** Runs queued on or running in the pool. */
  private final AtomicInteger busy = new AtomicInteger();

  Async(final Logger log) {
    this.log = log;
  }

  private static Thread daemon(final Runnable run, final String name) {
    final Thread thread = new Thread(run, name);
    thread.setDaemon(true);
    return thread;
  }

  private Task task(final Plugin plugin, final Consumer<ScheduledTask> body) {
    if (!plugin.isEnabled()) {
      throw new IllegalPluginAccessException("Plugin attempted to register task while disabled: " + plugin.getName());
    }
    final Task task = new Task(plugin, body, 0, null, null);
    this.live.add(task);
    return task;
  }

  private void submit(final Task task) {
    this.busy.incrementAndGet();
    try {
      this.pool.execute(() -> {
        try {
          task.runBody();
        } catch (final Throwable failed) {
          this.log.log(Level.WARNING, "An async task of " + task.plugin.getName() + " failed", failed);
        } finally {
          this.live.remove(task);
          this.busy.decrementAndGet();
        }
      });
    } catch (final RuntimeException refused) {
      this.busy.decrementAndGet();
      throw refused;
    }
  }

  @Override
  public ScheduledTask runNow(final Plugin plugin, final Consumer<ScheduledTask> body) {
    final Task task = this.task(plugin, body);
    this.submit(task);
    return task;
  }

  @Override
  public void cancelTasks(final Plugin plugin) {
    this.live.removeIf(task -> task.plugin == plugin && task.cancel() != null);
  }

  boolean idle() {
    return this.busy.get() == 0;
  }

  /** Stops taking tasks and waits up to 5 s for the running ones. */
  void stop() {
    this.pool.shutdown();
    try {
      this.pool.awaitTermination(5, TimeUnit.SECONDS);
    } catch (final InterruptedException stop) {
      Thread.currentThread().interrupt();
    }
  }
}
