// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** A listener's handler for one event, with its priority. */
public class RegisteredListener {

  private final Listener listener;
  private final EventPriority priority;
  private final Plugin plugin;
  private final EventExecutor executor;
  private final boolean ignoreCancelled;

  public RegisteredListener(
      final Listener listener,
      final EventExecutor executor,
      final EventPriority priority,
      final Plugin plugin,
      final boolean ignoreCancelled) {
    this.listener = listener;
    this.priority = priority;
    this.plugin = plugin;
    this.executor = executor;
    this.ignoreCancelled = ignoreCancelled;
  }

  public Listener getListener() {
    return this.listener;
  }

  public Plugin getPlugin() {
    return this.plugin;
  }

  public EventPriority getPriority() {
    return this.priority;
  }

  public boolean isIgnoringCancelled() {
    return this.ignoreCancelled;
  }

  /** Calls the handler, unless the event is cancelled and the handler ignores cancelled ones. */
  public void callEvent(final Event event) throws EventException {
    if (event instanceof final Cancellable cancellable && cancellable.isCancelled() && this.ignoreCancelled) return;
    this.executor.execute(this.listener, event);
  }
}
