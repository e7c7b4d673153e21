// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command the server runs by its name. */
public abstract class Command {

  private final String name;
  private final String description;
  private final String usageMessage;
  private final List<String> aliases;

  protected Command(final String name, final String description, final String usageMessage, final List<String> aliases) {
    this.name = name;
    this.description = description;
    this.usageMessage = usageMessage;
    this.aliases = aliases;
  }

  /** Runs the command; false shows the usage. */
  public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

  /** Completes the last argument; by default with the names of online players. */
  public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
    if (args.length == 0) return List.of();
    final String last = args[args.length - 1].toLowerCase(Locale.ROOT);
    final List<String> names = new ArrayList<>();
    for (final Player player : Bukkit.getOnlinePlayers()) {
      if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
    }
    return names;
  }

  public String getName() {
    return this.name;
  }

  public List<String> getAliases() {
    return this.aliases;
  }

  public String getDescription() {
    return this.description;
  }

  public String getUsage() {
    return this.usageMessage;
  }

  @Override
  public String toString() {
    return this.getClass().getName() + '(' + this.name + ')';
  }
}
