// A stand-in for Bukkit's class of the same name, not the real thing: only what xVote and bStats use.
package org.bukkit.configuration;

/** A configuration that couldn't be read, such as a file that isn't valid YAML. */
public class InvalidConfigurationException extends Exception {

  public InvalidConfigurationException(final String message) {
    super(message);
  }

  public InvalidConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
