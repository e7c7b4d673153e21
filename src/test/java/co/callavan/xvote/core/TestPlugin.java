package co.callavan.xvote.core;

import co.callavan.xvote.core.command.CommandSpec;
import co.callavan.xvote.core.config.ConfigSpec;
import co.callavan.xvote.core.text.Theme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

import stubs.server.StandInServer;

/** A plug-in on the framework whose config.yml names its modules; it notes what they do. */
final class TestPlugin extends XenaPlugin<TestPlugin.Config> {

  /**
   * Holds the settings XenaConfig needs, plus modules, the names that setup turns into modules.
   */
  record Config(
      Theme theme,
      ErrorMessages errorMessages,
      UpdateCheckerSettings updateChecker,
      List<String> modules)
      implements XenaConfig {}

  /**
   * With no config.yml these defaults apply, so modules is [a, b]. That is why a fresh enable
   * records "new a", "enable a", "new b", "enable b".
   */
  static final ConfigSpec<Config> SPEC =
      ConfigSpec.builder(
              Config.class,
              new Config(
                  Theme.DEFAULTS,
                  ErrorMessages.DEFAULTS,
                  new UpdateCheckerSettings(false),
                  List.of("a", "b")))
          .build();

  /**
   * Appended to on the server thread and read or cleared by the test thread. A copy-on-write list
   * keeps the test's iteration from failing while appends happen.
   */
  final List<String> events = new CopyOnWriteArrayList<>();

  /**
   * Enables a test plug-in by this name and version on the stand-in server, its folder in {@code
   * plugins}, with bStats off there. Unshaded, bStats isn't relocated, so its check is off too.
   */
  static TestPlugin enable(final String name, final String version, final Path plugins)
      throws IOException {
    Files.createDirectories(plugins.resolve("bStats"));
    Files.writeString(plugins.resolve("bStats").resolve("config.yml"), "enabled: false\n");
    System.setProperty("bstats.relocatecheck", "false");
    // runOnMain runs the lambda on the server thread and hands its return value back to the
    // caller.
    return StandInServer.runOnMain(
        () -> {
          final TestPlugin plugin = new TestPlugin();
          // The data folder is plugins/<name>, so a config.yml written there beforehand is the one
          // this plug-in reads.
          plugin.init(
              Bukkit.getServer(),
              new PluginDescriptionFile(name, version, TestPlugin.class.getName()),
              plugins.resolve(name).toFile());
          // Enabling is what makes the modules: once this returns, events already holds each
          // module's "new" and "enable" entries in list order.
          plugin.setEnabled(true);
          return plugin;
        });
  }

  @Override
  protected ConfigSpec<Config> configSpec() {
    return SPEC;
  }

  @Override
  protected int bStatsId() {
    return 1;
  }

  @Override
  protected void setup(final Setup scope, final Config config) {
    for (final String name : config.modules()) {
      // Registers a factory under the module's name. The reload test shows that a kept name gets
      // no new events, a dropped one is disabled, and the factory runs only for added names.
      scope.module(
          name,
          () -> {
            // Recorded when the factory runs, which comes before that module's enable.
            events.add("new " + name);
            return new Module() {
              @Override
              public void enable() { events.add("enable " + name); }

              @Override
              public void disable() { events.add("disable " + name); }
            };
          });
    }
  }
}
