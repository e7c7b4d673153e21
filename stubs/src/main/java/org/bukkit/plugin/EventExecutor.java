// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Calls a listener's handler with an event. */
public interface EventExecutor {

  void execute(Listener listener, Event event) throws EventException;
}
