package co.callavan.xvote.core.command;

import co.callavan.xvote.core.ErrorMessages;
import co.callavan.xvote.core.text.Placeholders;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** One run of a command: who sent it, its arguments, and the failures it may throw. */
public final class Invocation {

  private final CommandSpec spec;
  private final CommandSender sender;
  private final String[] args;
  private final ErrorMessages errors;

  Invocation(
      final CommandSpec spec,
      final CommandSender sender,
      final String[] args,
      final ErrorMessages errors) {
    this.spec = spec;
    this.sender = sender;
    this.args = args;
    this.errors = errors;
  }

  public CommandSender sender() {
    return sender;
  }

  /** The sender as a player; the console is told the command is for players only. */
  public Player player() {
    if (sender instanceof final Player player) {
      return player;
    }
    throw new CommandFailure(errors.playersOnly());
  }

  /** The argument at {@code index}, or null past the end. */
  public String arg(final int index) {
    return index < args.length ? args[index] : null;
  }

  /** Stops the command unless the sender has the permission. */
  public void require(final String permission) {
    if (!sender.hasPermission(permission)) {
      throw new CommandFailure(errors.noPermission());
    }
  }

  /** The failure that shows how to type the command, for the caller to throw. */
  public CommandFailure usage() {
    return new CommandFailure(errors.usage(), Placeholders.text("usage", spec.usage()));
  }

  /** The argument at {@code index} as a whole number from {@code min} to {@code max}. */
  public int integer(final int index, final int min, final int max) {
    final String raw = arg(index);
    if (raw == null) {
      throw usage();
    }
    final long value;
    try {
      value = Long.parseLong(raw);
    } catch (final NumberFormatException notNumber) {
      throw new CommandFailure(errors.notANumber(), Placeholders.text("value", raw));
    }
    if (value < min || value > max) {
      throw new CommandFailure(
          errors.outOfRange(), Placeholders.text("min", min), Placeholders.text("max", max));
    }
    return (int) value;
  }
}
