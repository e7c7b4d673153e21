// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** One scheduled task: for the server thread (by ticks) or the async pool. */
final class Task implements ScheduledTask {

  final Plugin plugin;
  final Consumer<ScheduledTask> body;
  /** Ticks between runs on the server thread; 0 runs once. */
  final long period;
  /** The player an entity task belongs to, or null. */
  final StandInPlayer owner;
  /** Runs instead when the owner has left first; may be null. */
  final Runnable retired;
  /** The tick it next runs at (server thread only). */
  long due;
  /** Order among tasks due at the same tick. */
  long seq;
  private volatile boolean cancelled;
  private volatile boolean ran;

  Task(final Plugin plugin, final Consumer<ScheduledTask> body, final long period, final StandInPlayer owner, final Runnable retired) {
    this.plugin = plugin;
    this.body = body;
    this.period = period;
    this.owner = owner;
    this.retired = retired;
  }

  /** Runs the body once, unless cancelled. */
  void runBody() {
    if (this.cancelled) return;
    if (this.period == 0) this.ran = true;
    this.body.accept(this);
  }

  @Override
  public CancelledState cancel() {
    if (this.cancelled) return CancelledState.CANCELLED_ALREADY;
    if (this.ran) return CancelledState.ALREADY_EXECUTED;
    this.cancelled = true;
    return this.period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
  }

  @Override
  public boolean isCancelled() {
    return this.cancelled;
  }
}
