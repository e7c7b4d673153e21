// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

/** A plugin.yml that can't be read. */
public class InvalidDescriptionException extends Exception {

  public InvalidDescriptionException(final Throwable cause, final String message) {
    super(message, cause);
  }
}
