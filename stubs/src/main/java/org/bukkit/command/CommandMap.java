// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.command;

import java.util.List;

/** The server's commands, by label. */
public interface CommandMap {

  /**
   * Registers the command as {@code fallbackPrefix:name} and, when free, as its plain name and
   * aliases; false when the plain name was taken.
   */
  boolean register(String fallbackPrefix, Command command);

  Command getCommand(String name);

  /** Runs a command line (no slash); false when no command has that label. */
  boolean dispatch(CommandSender sender, String commandLine);

  /** Completions of the command line's last word. */
  List<String> tabComplete(CommandSender sender, String commandLine);
}
