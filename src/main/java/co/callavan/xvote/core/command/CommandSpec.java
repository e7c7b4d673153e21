package co.callavan.xvote.core.command;

import co.callavan.xvote.core.ErrorMessages;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/** A command or subcommand: its name, permission, usage, completer and what it does. */
public final class CommandSpec {

  private final String name;
  private String permission;
  private PermissionDefault permissionDefault = PermissionDefault.OP;
  private String description = "";
  private String usage;
  private BiFunction<CommandSender, String[], List<String>> completer = (sender, args) -> List.of();
  private Consumer<Invocation> executor;

  private CommandSpec(final String name) {
    this.name = name;
    this.usage = "/" + name;
  }

  public static CommandSpec named(final String name) {
    return new CommandSpec(name);
  }

  /** Needed to run or complete the command; none means anyone may. */
  public CommandSpec permission(final String permission) {
    this.permission = permission;
    return this;
  }

  /** Who has the permission when no permission plug-in says otherwise; OP unless set. */
  public CommandSpec permissionDefault(final PermissionDefault permissionDefault) {
    this.permissionDefault = permissionDefault;
    return this;
  }

  public CommandSpec description(final String description) {
    this.description = description;
    return this;
  }

  /** How to type it, shown by the usage answer. */
  public CommandSpec usage(final String usage) {
    this.usage = usage;
    return this;
  }

  /** Tab completion; the arguments are those after the command's own name. */
  public CommandSpec completes(
      final BiFunction<CommandSender, String[], List<String>> completer) {
    this.completer = completer;
    return this;
  }

  public CommandSpec executes(final Consumer<Invocation> executor) {
    this.executor = executor;
    return this;
  }

  public String name() {
    return name;
  }

  public String permission() {
    return permission;
  }

  public PermissionDefault permissionDefault() {
    return permissionDefault;
  }

  public String description() {
    return description;
  }

  public String usage() {
    return usage;
  }

  /**
   * Runs the command for the sender: the permission first, then the executor. A {@link
   * CommandFailure} goes to the sender; any other exception is logged and the sender is told it
   * failed.
   */
  public void run(
      final CommandSender sender,
      final String[] args,
      final ErrorMessages errors,
      final Logger log) {
    if (permission != null && !sender.hasPermission(permission)) {
      errors.noPermission().send(sender);
      return;
    }
    try {
      executor.accept(new Invocation(this, sender, args, errors));
    } catch (final CommandFailure failure) {
      failure.send(sender);
    } catch (final RuntimeException failed) {
      log.log(Level.SEVERE, "Command " + name + " failed for " + sender.getName(), failed);
      errors.failed().send(sender);
    }
  }

  /** The completions for the sender; none without the permission. */
  public List<String> complete(final CommandSender sender, final String[] args) {
    if (permission != null && !sender.hasPermission(permission)) {
      return List.of();
    }
    return completer.apply(sender, args);
  }
}
