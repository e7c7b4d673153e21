package co.callavan.xvote.core;

import co.callavan.xvote.core.command.CommandSpec;
import co.callavan.xvote.core.command.Completions;
import co.callavan.xvote.core.config.ConfigSpec;
import co.callavan.xvote.core.task.Tasks;
import co.callavan.xvote.core.text.Message;
import co.callavan.xvote.core.text.Placeholders;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in built from a config record: it reads config.yml, runs {@link #setup} to learn its
 * modules and commands, and runs them until it is disabled or reloaded.
 *
 * <p>Its staff command is named after the plug-in in lower case. It owns {@code reload} and holds
 * the subcommands setup names.
 */
public abstract class XenaPlugin<C extends Record & XenaConfig> extends JavaPlugin {

  /** Where the update check looks; the plug-in's name and {@code /version} follow. */
  static String updateSite = "https://plugins.vendor.example/";

  private static final Message RELOADED =
      Message.of("<prefix><success>Reloaded</success> config.yml.");
  private static final Message NOT_RELOADED =
      Message.of("<prefix><error>Couldn't reload config.yml:</error> <reason>");

  private final Tasks tasks = new Tasks(this);
  private volatile C config;
  private Metrics metrics;

  /** The running modules by name, in the order setup named them. */
  private Map<String, Module> modules = new LinkedHashMap<>();

  /** Top-level commands on the command map, by name. */
  private final Map<String, SpecCommand> commands = new HashMap<>();

  /** The staff command's subcommands by name, {@code reload} first. */
  private volatile Map<String, CommandSpec> subcommands = Map.of();

  /** The record config.yml is read into. */
  protected abstract ConfigSpec<C> configSpec();

  /** The plug-in's id on bStats. */
  protected abstract int bStatsId();

  /** Names the modules and commands to run for this config; runs again on every reload. */
  protected abstract void setup(Setup scope, C config);

  /** Runs on disable, after the modules are disabled. */
  protected void shutdown() {}

  @Override
  public void onEnable() {
    try {
      config = configSpec().load(configFile(), getLogger());
    } catch (final IOException failed) {
      getLogger()
          .severe("Couldn't read config.yml, so the defaults are used: " + failed.getMessage());
      config = configSpec().defaults();
    }
    Message.theme(config.theme());
    metrics = new Metrics(this, bStatsId());

    // The staff command comes before setup, so reload answers even when setup stops early.
    final String staff = getName().toLowerCase(Locale.ROOT);
    addPermission(adminPermission(), PermissionDefault.OP);
    getServer().getCommandMap().register(staff, new StaffCommand(staff));

    apply(config);

    if (config.updateChecker().enabled()) {
      checkForUpdate();
    }
  }

  @Override
  public void onDisable() {
    final List<Module> running = new ArrayList<>(modules.values());
    for (int i = running.size() - 1; i >= 0; i--) {
      disable(running.get(i));
    }
    modules = new LinkedHashMap<>();
    shutdown();
    if (metrics != null) {
      metrics.shutdown();
    }
    tasks.cancel();
  }

  /** The config read at the last start or reload. */
  public C config() {
    return config;
  }

  public Tasks tasks() {
    return tasks;
  }

  /** The staff permission: the plug-in's name in lower case, then {@code .admin}. */
  public String adminPermission() {
    return getName().toLowerCase(Locale.ROOT) + ".admin";
  }

  /**
   * Reads config.yml again and runs setup with it: modules named again keep running, dropped ones
   * are disabled and new ones enabled. Returns the line for whoever asked.
   */
  public Component reload() {
    final C fresh;
    try {
      fresh = configSpec().load(configFile(), getLogger());
    } catch (final IOException failed) {
      getLogger().warning("Couldn't reload config.yml: " + failed.getMessage());
      return NOT_RELOADED.chat(Placeholders.text("reason", failed.getMessage()));
    }
    config = fresh;
    Message.theme(fresh.theme());
    try {
      apply(fresh);
    } catch (final RuntimeException failed) {
      getLogger().log(Level.SEVERE, "Reloading config.yml failed", failed);
      return NOT_RELOADED.chat(Placeholders.text("reason", String.valueOf(failed.getMessage())));
    }
    getLogger().info("Reloaded config.yml.");
    return RELOADED.chat();
  }

  /**
   * Loads config.yml for {@code edit} and, when it returns true, writes it back through the config
   * spec, comments and all. Then {@code failed} gets null, or what went wrong.
   */
  public void editConfig(
      final Predicate<YamlConfiguration> edit, final Consumer<Exception> failed) {
    final Path file = configFile();
    try {
      final YamlConfiguration yaml = new YamlConfiguration();
      yaml.load(file.toFile());
      if (edit.test(yaml)) {
        configSpec()
            .save(
                file,
                configSpec().read(yaml, problem -> getLogger().warning("config.yml: " + problem)));
      }
    } catch (final IOException | InvalidConfigurationException e) {
      failed.accept(e);
      return;
    }
    failed.accept(null);
  }

  private Path configFile() {
    return getDataFolder().toPath().resolve("config.yml");
  }

  /** Runs setup and starts, keeps or stops what it names. */
  private void apply(final C config) {
    final Setup scope = new Setup();
    setup(scope, config);

    // Dropped modules stop first, last named first, so a renamed one never runs twice.
    final List<String> dropped = new ArrayList<>(modules.keySet());
    dropped.removeAll(scope.modules.keySet());
    for (int i = dropped.size() - 1; i >= 0; i--) {
      disable(modules.get(dropped.get(i)));
    }
    final Map<String, Module> next = new LinkedHashMap<>();
    scope.modules.forEach(
        (name, supplier) -> {
          Module module = modules.get(name);
          if (module == null) {
            module = supplier.get();
            module.enable();
          }
          next.put(name, module);
        });
    modules = next;

    final Map<String, CommandSpec> named = new HashMap<>();
    for (final CommandSpec spec : scope.commands) {
      named.put(spec.name(), spec);
      addPermission(spec.permission(), spec.permissionDefault());
      final SpecCommand command = commands.get(spec.name());
      if (command == null) {
        final SpecCommand added = new SpecCommand(spec);
        commands.put(spec.name(), added);
        getServer().getCommandMap().register(getName().toLowerCase(Locale.ROOT), added);
      }
    }
    // A command no longer named stays on the command map but does nothing until a restart.
    commands.forEach((name, command) -> command.spec = named.get(name));

    final Map<String, CommandSpec> subs = new LinkedHashMap<>();
    subs.put(
        "reload",
        CommandSpec.named("reload")
            .permission(adminPermission())
            .usage("/" + getName().toLowerCase(Locale.ROOT) + " reload")
            .executes(invocation -> invocation.sender().sendMessage(reload())));
    for (final CommandSpec spec : scope.subcommands) {
      addPermission(spec.permission(), spec.permissionDefault());
      subs.put(spec.name(), spec);
    }
    subcommands = subs;
  }

  private void disable(final Module module) {
    try {
      module.disable();
    } catch (final RuntimeException failed) {
      getLogger().log(Level.SEVERE, "A module failed to stop", failed);
    }
  }

  /** Registers a permission the first time it is named. */
  private void addPermission(final String name, final PermissionDefault byDefault) {
    if (name != null && getServer().getPluginManager().getPermission(name) == null) {
      getServer().getPluginManager().addPermission(new Permission(name, byDefault));
    }
  }

  /** Once, off the server thread: logs a line when the vendor's site has a newer version. */
  private void checkForUpdate() {
    final URI address =
        URI.create(updateSite + getName().toLowerCase(Locale.ROOT) + "/version");
    final String running = getDescription().getVersion();
    tasks.async(
        () -> {
          try {
            final String latest = newerVersion(address, running);
            if (latest != null) {
              getLogger()
                  .info(getName() + " " + latest + " is out; this server runs " + running + ".");
            }
          } catch (final IOException unreachable) {
            // Quiet: the site can't be reached.
          } catch (final InterruptedException stopped) {
            Thread.currentThread().interrupt();
          }
        });
  }

  /** The version at {@code address}, when it answers with one newer than {@code running}. */
  static String newerVersion(final URI address, final String running)
      throws IOException, InterruptedException {
    try (HttpClient client =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
      final HttpResponse<String> response =
          client.send(
              HttpRequest.newBuilder(address).timeout(Duration.ofSeconds(10)).build(),
              HttpResponse.BodyHandlers.ofString());
      final String latest = response.body().strip();
      return response.statusCode() == 200 && newer(latest, running) ? latest : null;
    }
  }

  /** Compares the numbers in two versions, in order: 1.10 is newer than 1.9. */
  static boolean newer(final String latest, final String running) {
    final int[] a = numbers(latest);
    final int[] b = numbers(running);
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      final int x = i < a.length ? a[i] : 0;
      final int y = i < b.length ? b[i] : 0;
      if (x != y) {
        return x > y;
      }
    }
    return false;
  }

  private static int[] numbers(final String version) {
    // "1.2.0-SNAPSHOT" gives 1, 2, 0. The first part ends at a '-' or a space.
    return Arrays.stream(version.split("[- ]", 2)[0].split("\\."))
        .filter(part -> part.matches("\\d{1,9}"))
        .mapToInt(Integer::parseInt)
        .toArray();
  }

  /** A top-level command on the command map, running the spec setup named last. */
  private final class SpecCommand extends Command {

    private volatile CommandSpec spec;

    SpecCommand(final CommandSpec spec) {
      super(spec.name(), spec.description(), spec.usage(), List.of());
      this.spec = spec;
    }

    @Override
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
      final CommandSpec now = spec;
      if (now != null) {
        now.run(sender, args, config.errorMessages(), getLogger());
      }
      return true;
    }

    @Override
    public List<String> tabComplete(
        final CommandSender sender, final String alias, final String[] args) {
      final CommandSpec now = spec;
      return now == null ? List.of() : now.complete(sender, args);
    }
  }

  /**
   * The staff command: hands the words after a subcommand's name to it, and lists the subcommands
   * when none or an unknown one is given.
   */
  private final class StaffCommand extends Command {

    StaffCommand(final String name) {
      super(name, "Staff commands.", "/" + name + " <subcommand>", List.of());
    }

    @Override
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
      final ErrorMessages errors = config.errorMessages();
      if (!sender.hasPermission(adminPermission())) {
        errors.noPermission().send(sender);
        return true;
      }
      final Map<String, CommandSpec> subs = subcommands;
      final CommandSpec sub =
          args.length == 0 ? null : subs.get(args[0].toLowerCase(Locale.ROOT));
      if (sub == null) {
        final List<String> usages = subs.values().stream().map(CommandSpec::usage).toList();
        errors.usage().send(sender, Placeholders.text("usage", String.join("\n", usages)));
        return true;
      }
      sub.run(sender, Arrays.copyOfRange(args, 1, args.length), errors, getLogger());
      return true;
    }

    @Override
    public List<String> tabComplete(
        final CommandSender sender, final String alias, final String[] args) {
      if (!sender.hasPermission(adminPermission())) {
        return List.of();
      }
      final Map<String, CommandSpec> subs = subcommands;
      if (args.length <= 1) {
        return Completions.matching(args.length == 0 ? "" : args[0], subs.keySet());
      }
      final CommandSpec sub = subs.get(args[0].toLowerCase(Locale.ROOT));
      return sub == null
          ? List.of()
          : sub.complete(sender, Arrays.copyOfRange(args, 1, args.length));
    }
  }
}
