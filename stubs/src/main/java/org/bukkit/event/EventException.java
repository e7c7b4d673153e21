// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event;

/** A handler failed; the cause is what it threw. */
public class EventException extends Exception {

  public EventException(final Throwable cause) {
    super(cause);
  }
}
