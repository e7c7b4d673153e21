package co.callavan.xvote.core.command;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Tab completion helpers. */
public final class Completions {

  private Completions() {}

  /** The options that start with what was typed, in any case. */
  public static List<String> matching(final String typed, final Collection<String> options) {
    final String start = typed.toLowerCase(Locale.ROOT);
    return options.stream()
        .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(start))
        .toList();
  }

  /** The names of online players the sender can see that start with what was typed. */
  public static List<String> players(final CommandSender sender, final String typed) {
    return matching(
        typed,
        Bukkit.getOnlinePlayers().stream()
            .filter(player -> !(sender instanceof final Player viewer) || viewer.canSee(player))
            .map(Player::getName)
            .toList());
  }
}
