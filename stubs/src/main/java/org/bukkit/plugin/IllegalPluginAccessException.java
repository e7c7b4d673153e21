// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

/** A disabled plugin tried to register a task or listener. */
public class IllegalPluginAccessException extends RuntimeException {

  public IllegalPluginAccessException(final String message) {
    super(message);
  }
}
