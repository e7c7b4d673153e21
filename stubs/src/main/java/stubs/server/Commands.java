// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by label: {@code prefix:name}, and the plain name and aliases when free. */
final class Commands implements CommandMap {

  private final Logger log;
  private final Map<String, Command> known = new ConcurrentHashMap<>();

  Commands(final Logger log) {
    this.log = log;
  }

  @Override
  public boolean register(final String fallbackPrefix, final Command command) {
    final String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
    final String name = command.getName().toLowerCase(Locale.ROOT).trim();
    this.known.put(prefix + ':' + name, command);
    final boolean registered = this.known.putIfAbsent(name, command) == null;
    for (final String alias : command.getAliases()) {
      final String label = alias.toLowerCase(Locale.ROOT).trim();
      this.known.put(prefix + ':' + label, command);
      this.known.putIfAbsent(label, command);
    }
    return registered;
  }

  @Override
  public Command getCommand(final String name) {
    return this.known.get(name.toLowerCase(Locale.ROOT));
  }

  @Override
  public boolean dispatch(final CommandSender sender, final String commandLine) {
    final String[] words = commandLine.split(" ");
    final String label = words[0].toLowerCase(Locale.ROOT);
    final Command command = this.getCommand(label);
    if (command == null) return false;
    try {
      command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    } catch (final Throwable failed) {
      // A failing command is logged and its sender told here, where Bukkit's SimpleCommandMap
      // rethrows it as a CommandException for the server to report.
      this.log.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command, failed);
      sender.sendMessage("An internal error occurred while attempting to perform this command");
    }
    return true;
  }

  @Override
  public List<String> tabComplete(final CommandSender sender, final String commandLine) {
    final int space = commandLine.indexOf(' ');
    if (space < 0) {
      final String typed = commandLine.toLowerCase(Locale.ROOT);
      // Labels are offered without a permission check and without a leading slash for players,
      // unlike Bukkit's command map.
      return this.known.entrySet().stream()
          .filter(entry -> entry.getKey().startsWith(typed))
          .map(Map.Entry::getKey)
          .sorted()
          .toList();
    }
    final String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
    final Command command = this.getCommand(label);
    if (command == null) return null;
    try {
      return command.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
    } catch (final Throwable failed) {
      this.log.log(Level.SEVERE, "Unhandled exception completing '" + commandLine + "' in " + command, failed);
      return List.of();
    }
  }
}
