// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package io.papermc.paper.threadedregions.scheduler;

/** A task of one of Paper's schedulers. */
public interface ScheduledTask {

  /** Stops the task's next runs. */
  CancelledState cancel();

  boolean isCancelled();

  /** What {@link #cancel()} did. */
  enum CancelledState {
    CANCELLED_BY_CALLER,
    CANCELLED_ALREADY,
    NEXT_RUNS_CANCELLED,
    ALREADY_EXECUTED
  }
}
