// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The stand-in server's host: {@code main} runs a server folder from the console; the static
 * methods run one in-process server per JVM for tests.
 *
 * <p>Console lines: a command ({@code vote top}, run as the console); {@code join <name>},
 * {@code quit <name>}, {@code op <name>}, {@code as <name> <command>}, {@code tab <name|console>
 * <partial line>}, {@code inv <name>}, {@code money <name>}, {@code papi <name> <text>}, {@code stop}.
 */
public final class StandInServer {

  private static final List<String> OUTPUT = new ArrayList<>();
  private static Host host;
  private static boolean stopped;

  private StandInServer() {}

  /** {@code StandInServer [folder]}: runs the folder (default: the working directory) until {@code stop}. */
  public static void main(final String[] args) throws IOException {
    start(Path.of(args.length > 0 ? args[0] : "."));
    print("Ready. Lines: a command, join/quit/op/inv/money <name>, as <name> <command>, tab <name|console> <line>, papi <name> <text>, stop");
    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String text = in.readLine(); text != null; text = stopped ? null : in.readLine()) {
      if (!text.isBlank()) line(text.stripLeading());
    }
    stop();
    System.exit(0);
  }

  /**
   * Starts the server on the folder, once per JVM (later calls do nothing): lays out plugins/,
   * with plugins/bStats/config.yml saying {@code enabled: false} when absent, and loads the jars
   * in plugins/ and the built-in Vault and PlaceholderAPI. {@code main} then enables them all;
   * tests enable theirs with {@link #enableFromClasspath()}.
   */
  public static synchronized void start(final Path folder) {
    if (host != null) return;
    try {
      final Path bStats = folder.resolve("plugins").resolve("bStats").resolve("config.yml");
      Files.createDirectories(bStats.getParent());
      if (!Files.exists(bStats)) Files.writeString(bStats, "enabled: false\n");
      host = new Host(folder);
      Bukkit.setServer(host);
      host.ticks().call(() -> {
        host.loadBuiltIns();
        host.loadJars();
        host.enableAll();
        return null;
      });
    } catch (final IOException failed) {
      throw new UncheckedIOException(failed);
    }
  }

  /**
   * Loads and enables the plugin whose plugin.yml is on the class path (its classes too), as a
   * test has it; the same plugin when already loaded. A plugin that isn't shaded has bStats
   * unrelocated, so bStats's relocation check is turned off.
   */
  public static Plugin enableFromClasspath() {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return host.ticks().call(() -> {
      final PluginDescriptionFile description;
      try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
        if (yml == null) throw new IllegalStateException("No plugin.yml on the class path");
        description = new PluginDescriptionFile(yml);
      }
      final Plugin there = host.getPluginManager().getPlugin(description.getName());
      if (there != null) return there;
      System.setProperty("bstats.relocatecheck", "false");
      final Plugin plugin = host.load(description, loader);
      host.enableAll();
      return plugin;
    });
  }

  /** Runs a console line on the server thread and returns the lines printed meanwhile. */
  public static List<String> line(final String text) {
    final int from = size();
    if (text.strip().equals("stop")) {
      stop();
    } else {
      host.ticks().call(() -> {
        console(text);
        return null;
      });
    }
    synchronized (OUTPUT) {
      return List.copyOf(OUTPUT.subList(Math.min(from, OUTPUT.size()), OUTPUT.size()));
    }
  }

  /** The player joins; the same player if already on. */
  public static Player join(final String name) {
    return host.ticks().call(() -> host.join(name));
  }

  /** The player leaves; false if they weren't on. */
  public static boolean quit(final String name) {
    return host.ticks().call(() -> host.quit(name));
  }

  /** Moves the server's clock on by that many ticks, so timed tasks due by then run now. */
  public static void skipTicks(final long ticks) {
    host.ticks().skip(ticks);
  }

  /** Runs the work on the server thread and returns its answer. */
  public static <T> T runOnMain(final Callable<T> work) {
    return host.ticks().call(work);
  }

  /** Waits (up to 10 s) until the server thread and the async pool have nothing to do. */
  public static void settle() {
    final long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
    int quiet = 0;
    while (quiet < 3) {
      if (System.nanoTime() > end) throw new AssertionError("The server didn't settle in 10 s");
      quiet = host.ticks().idle() && host.async().idle() ? quiet + 1 : 0;
      pause();
    }
  }

  /** Waits (up to 10 s) for a printed line that contains the text, and returns it. */
  public static String waitFor(final String text) {
    final long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
    while (System.nanoTime() < end) {
      synchronized (OUTPUT) {
        for (final String printed : OUTPUT) {
          if (printed.contains(text)) return printed;
        }
      }
      pause();
    }
    throw new AssertionError("No line with \"" + text + "\" in 10 s; printed: " + output());
  }

  /** Every line printed since the last {@link #clearOutput()}. */
  public static List<String> output() {
    synchronized (OUTPUT) {
      return List.copyOf(OUTPUT);
    }
  }

  public static void clearOutput() {
    synchronized (OUTPUT) {
      OUTPUT.clear();
    }
  }

  /** Disables the plugins, the last loaded first, and stops the server's threads. */
  public static synchronized void stop() {
    if (host == null || stopped) return;
    stopped = true;
    host.ticks().call(() -> {
      host.disableAll();
      return null;
    });
    host.ticks().stop();
    host.async().stop();
    print("Server stopped.");
  }

  /** Prints a line (or several) and keeps it in the output. */
  static void print(final String text) {
    synchronized (OUTPUT) {
      for (final String line : text.split("\n", -1)) {
        OUTPUT.add(line);
        System.out.println(line);
      }
    }
  }

  private static int size() {
    synchronized (OUTPUT) {
      return OUTPUT.size();
    }
  }

  private static void pause() {
    try {
      Thread.sleep(10);
    } catch (final InterruptedException stop) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(stop);
    }
  }

  /** One console line, on the server thread. */
  private static void console(final String text) {
    final String[] words = text.split(" ", 3);
    final String word = words[0].toLowerCase(java.util.Locale.ROOT);
    final String name = words.length > 1 ? words[1] : "";
    final String rest = words.length > 2 ? words[2] : "";
    switch (word) {
      case "join" -> host.join(name);
      case "quit" -> {
        if (!host.quit(name)) print(name + " isn't online.");
      }
      case "op" -> {
        host.setOp(Host.offlineId(name), true);
        print("Made " + name + " a server operator");
      }
      case "as" -> {
        final Player player = host.getPlayerExact(name);
        if (player == null) {
          print(name + " isn't online.");
        } else {
          host.dispatchCommand(player, slashless(rest));
        }
      }
      case "tab" -> {
        final CommandSender sender = name.equalsIgnoreCase("console") ? host.getConsoleSender() : host.getPlayerExact(name);
        if (sender == null) {
          print(name + " isn't online.");
        } else {
          final List<String> options = host.getCommandMap().tabComplete(sender, slashless(rest));
          print(options == null || options.isEmpty() ? "(no completions)" : String.join(", ", options));
        }
      }
      case "inv" -> {
        final Player player = host.getPlayerExact(name);
        if (player == null) {
          print(name + " isn't online.");
          return;
        }
        boolean empty = true;
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
          final ItemStack item = player.getInventory().getItem(slot);
          if (item != null) {
            print(name + " slot " + slot + ": " + item);
            empty = false;
          }
        }
        if (empty) print(name + "'s inventory is empty.");
      }
      case "money" -> {
        final Economy economy = host.getServicesManager().load(Economy.class);
        final var player = host.getOfflinePlayer(Host.offlineId(name));
        print(name + " has " + economy.format(economy.getBalance(player)));
      }
      case "papi" -> print(host.placeholders(name, rest));
      default -> host.dispatchCommand(host.getConsoleSender(), slashless(text));
    }
  }

  private static String slashless(final String line) {
    return line.startsWith("/") ? line.substring(1) : line;
  }
}
