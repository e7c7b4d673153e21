// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event;

/** Something that happened, handed to the listeners of its class's {@link HandlerList}. */
public abstract class Event {

  private final boolean async;

  public Event() {
    this(false);
  }

  /** An asynchronous event is fired off the server thread. */
  public Event(final boolean isAsync) {
    this.async = isAsync;
  }

  public String getEventName() {
    return this.getClass().getSimpleName();
  }

  public abstract HandlerList getHandlers();

  public final boolean isAsynchronous() {
    return this.async;
  }
}
