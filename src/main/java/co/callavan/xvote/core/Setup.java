package co.callavan.xvote.core;

import co.callavan.xvote.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** What one run of setup names: the modules, commands and staff subcommands to run. */
public final class Setup {

  final Map<String, Supplier<? extends Module>> modules = new LinkedHashMap<>();
  final List<CommandSpec> commands = new ArrayList<>();
  final List<CommandSpec> subcommands = new ArrayList<>();

  Setup() {}

  /**
   * A module by name. A module already running under this name keeps running and the supplier
   * isn't called.
   */
  public void module(final String name, final Supplier<? extends Module> module) {
    modules.put(name, module);
  }

  /** A top-level command. */
  public void command(final CommandSpec spec) {
    commands.add(spec);
  }

  /** A subcommand of the staff command. */
  public void subcommand(final CommandSpec spec) {
    subcommands.add(spec);
  }
}
