// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

/** Which of several providers of a service wins: the highest. */
public enum ServicePriority {
  Lowest,
  Low,
  Normal,
  High,
  Highest
}
