// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.event;

/** A class whose {@link EventHandler} methods get events. */
public interface Listener {}
