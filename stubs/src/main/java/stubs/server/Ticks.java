// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server thread: 20 ticks a second, running the global region tasks and every player's entity
 * tasks due at each tick, and between ticks the work handed to it (console lines, test calls).
 */
final class Ticks implements GlobalRegionScheduler, BukkitScheduler {

  private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

  private final Logger log;
  private final Thread thread;
  /** Work to run as soon as possible, between ticks. */
  private final LinkedBlockingQueue<Runnable> now = new LinkedBlockingQueue<>();
  /** Work queued or running in {@link #now}. */
  private final AtomicInteger pending = new AtomicInteger();
  /** Tasks by the tick they run at; guarded by itself, like the fields below. */
  private final PriorityQueue<Task> timed =
      new PriorityQueue<>(Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.seq));
  private long tick;
  private long seq;
  private int running;
  private volatile boolean stopping;

  Ticks(final Logger log) {
    this.log = log;
    this.thread = new Thread(this::loop, "Server thread");
    this.thread.setDaemon(true);
    this.thread.start();
  }

  boolean isServerThread() {
    return Thread.currentThread() == this.thread;
  }

  private void loop() {
    long next = System.nanoTime() + TICK_NANOS;
    while (!this.stopping) {
      final long wait = next - System.nanoTime();
      if (wait <= 0) {
        this.tick();
        next = Math.max(next + TICK_NANOS, System.nanoTime());
        continue;
      }
      final Runnable work;
      try {
        work = this.now.poll(wait, TimeUnit.NANOSECONDS);
      } catch (final InterruptedException stop) {
        return;
      }
      if (work == null) continue;
      try {
        work.run();
      } catch (final Throwable failed) {
        this.log.log(Level.SEVERE, "Work on the server thread failed", failed);
      } finally {
        this.pending.decrementAndGet();
      }
    }
  }

  /** Runs every task due by this tick; a repeating one is queued again. */
  private void tick() {
    final long current;
    synchronized (this.timed) {
      current = ++this.tick;
    }
    while (true) {
      final Task task;
      synchronized (this.timed) {
        task = this.timed.peek();
        if (task == null || task.due > current) return;
        this.timed.poll();
        this.running++;
      }
      final boolean gone = task.owner != null && !task.owner.isOnline();
      try {
        if (gone) {
          if (!task.isCancelled() && task.retired != null) task.retired.run();
        } else {
          task.runBody();
        }
      } catch (final Throwable failed) {
        this.log.log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", failed);
      } finally {
        synchronized (this.timed) {
          this.running--;
          if (task.period > 0 && !gone && !task.isCancelled()) {
            task.due = current + task.period;
            task.seq = this.seq++;
            this.timed.add(task);
          }
        }
      }
    }
  }

  /** Queues a task {@code delay} ticks (at least 1) from now. */
  Task schedule(
      final Plugin plugin,
      final Consumer<ScheduledTask> body,
      final long delay,
      final long period,
      final StandInPlayer owner,
      final Runnable retired) {
    if (!plugin.isEnabled()) {
      throw new IllegalPluginAccessException("Plugin attempted to register task while disabled: " + plugin.getName());
    }
    final Task task = new Task(plugin, body, period, owner, retired);
    synchronized (this.timed) {
      task.due = this.tick + Math.max(1, delay);
      task.seq = this.seq++;
      this.timed.add(task);
    }
    return task;
  }

  /** The player has left: each of their tasks runs its retired callback now, and is dropped. */
  void retire(final StandInPlayer player) {
    final List<Task> theirs = new ArrayList<>();
    synchronized (this.timed) {
      this.timed.removeIf(task -> task.owner == player && theirs.add(task));
    }
    for (final Task task : theirs) {
      try {
        if (!task.isCancelled() && task.retired != null) task.retired.run();
      } catch (final Throwable failed) {
        this.log.log(Level.WARNING, "A retired callback of " + task.plugin.getName() + " failed", failed);
      }
    }
  }

  /** A player's entity scheduler: takes nothing once they have left. */
  EntityScheduler entity(final StandInPlayer player) {
    return new EntityScheduler() {

      @Override
      public ScheduledTask run(final Plugin plugin, final Consumer<ScheduledTask> task, final Runnable retired) {
        return this.runDelayed(plugin, task, retired, 1);
      }

      @Override
      public ScheduledTask runDelayed(
          final Plugin plugin, final Consumer<ScheduledTask> task, final Runnable retired, final long delayTicks) {
        return player.isOnline() ? Ticks.this.schedule(plugin, task, delayTicks, 0, player, retired) : null;
      }
    };
  }

  /** Runs the work on the server thread as soon as it is free, and waits for its answer. */
  <T> T call(final Callable<T> work) {
    if (this.isServerThread()) {
      try {
        return work.call();
      } catch (final RuntimeException | Error failed) {
        throw failed;
      } catch (final Exception failed) {
        throw new IllegalStateException(failed);
      }
    }
    final FutureTask<T> future = new FutureTask<>(work);
    this.pending.incrementAndGet();
    this.now.add(future);
    try {
      return future.get();
    } catch (final InterruptedException stop) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(stop);
    } catch (final ExecutionException failed) {
      if (failed.getCause() instanceof final RuntimeException runtime) throw runtime;
      if (failed.getCause() instanceof final Error error) throw error;
      throw new IllegalStateException(failed.getCause());
    }
  }

  /** Moves the clock on, as if that many ticks had passed: what is due by then runs at the next tick. */
  void skip(final long ticks) {
    synchronized (this.timed) {
      this.tick += ticks;
    }
  }

  /** Nothing running or queued, and no task due at the next tick. */
  boolean idle() {
    synchronized (this.timed) {
      final Task next = this.timed.peek();
      return this.pending.get() == 0 && this.running == 0 && (next == null || next.due > this.tick + 1);
    }
  }

  /** Ends the server thread once the work queued so far has run. */
  void stop() {
    this.call(() -> this.stopping = true);
    try {
      this.thread.join(5_000);
    } catch (final InterruptedException stop) {
      Thread.currentThread().interrupt();
    }
  }

  private void cancelAll(final Plugin plugin) {
    final List<Task> theirs = new ArrayList<>();
    synchronized (this.timed) {
      this.timed.removeIf(task -> task.plugin == plugin && theirs.add(task));
    }
    theirs.forEach(Task::cancel);
  }

  @Override
  public void execute(final Plugin plugin, final Runnable run) {
    this.run(plugin, task -> run.run());
  }

  @Override
  public ScheduledTask run(final Plugin plugin, final Consumer<ScheduledTask> task) {
    return this.schedule(plugin, task, 1, 0, null, null);
  }

  @Override
  public ScheduledTask runAtFixedRate(
      final Plugin plugin, final Consumer<ScheduledTask> task, final long initialDelayTicks, final long periodTicks) {
    if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Ticks may not be <= 0");
    return this.schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
  }

  @Override
  public void cancelTasks(final Plugin plugin) {
    this.cancelAll(plugin);
  }

  @Override
  public BukkitTask runTask(final Plugin plugin, final Runnable run) {
    final Task task = this.schedule(plugin, ignored -> run.run(), 1, 0, null, null);
    return task::cancel;
  }
}
