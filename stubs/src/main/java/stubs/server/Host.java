// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The stand-in server: its parts, its players, and the plugins it loads from a folder. */
final class Host implements Server, RegistryAccess {

  private static final Pattern NAME = Pattern.compile("\\w{1,16}");

  /** The sound events this server knows, under the minecraft namespace. */
  private static final Set<String> SOUNDS =
      Set.of(
          "entity.player.levelup",
          "entity.firework_rocket.blast",
          "entity.experience_orb.pickup",
          "entity.villager.no",
          "block.ender_chest.open",
          "block.note_block.pling",
          "block.note_block.bell",
          "ui.button.click",
          "ui.toast.challenge_complete");

  private record SoundEvent(Key key) implements Sound {}

  private final Path folder;
  private final Logger logger = Logger.getAnonymousLogger();
  private final Ticks ticks;
  private final Async async;
  private final Plugins plugins;
  private final Services services = new Services();
  private final Commands commands;
  private final Console console = new Console();
  private final Items items = new Items();
  private final Bank bank = new Bank();
  private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
  private final Map<UUID, Slots> inventories = new ConcurrentHashMap<>();
  private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
  /** Players who ever joined, id to name; kept in usercache.json. */
  private final Map<UUID, String> cache = new ConcurrentHashMap<>();

  Host(final Path folder) throws IOException {
    this.folder = folder;
    this.logger.setUseParentHandlers(false);
    this.logger.addHandler(new Handler() {

      private final SimpleFormatter formatter = new SimpleFormatter();

      @Override
      public void publish(final LogRecord record) {
        final String level = record.getLevel() == Level.INFO ? "" : record.getLevel() == Level.WARNING ? "WARN " : record.getLevel() + " ";
        StandInServer.print(level + this.formatter.formatMessage(record));
        if (record.getThrown() != null) {
          final java.io.StringWriter trace = new java.io.StringWriter();
          record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
          StandInServer.print(trace.toString().stripTrailing());
        }
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    });
    this.ticks = new Ticks(this.logger);
    this.async = new Async(this.logger);
    this.plugins = new Plugins(this.logger, this);
    this.commands = new Commands(this.logger);
    final Path users = folder.resolve("usercache.json");
    if (Files.exists(users)) {
      // The file is kept as a flat object of id to name, not as the vanilla list of entries with
      // expiry dates, so a file written by a real server does not parse into this map.
      final Map<String, String> read = new Gson().fromJson(Files.readString(users), new TypeToken<Map<String, String>>() {}.getType());
      if (read != null) read.forEach((id, name) -> this.cache.put(UUID.fromString(id), name));
    }
  }

  Ticks ticks() {
    return this.ticks;
  }

  Async async() {
    return this.async;
  }

  Plugins plugins() {
    return this.plugins;
  }

  // ---- plugins ----

  /** Vault (with the in-memory economy) and PlaceholderAPI, as plugins that come with the server. */
  void loadBuiltIns() {
    final BuiltIn vault =
        new BuiltIn(() -> this.services.register(Economy.class, this.bank, this.plugins.getPlugin("Vault"), ServicePriority.Normal));
    this.add(vault, new PluginDescriptionFile("Vault", "1.7.3", BuiltIn.class.getName()));
    this.add(new BuiltIn(() -> {}), new PluginDescriptionFile("PlaceholderAPI", "2.11.6", BuiltIn.class.getName()));
  }

  /** A plugin jar's class loader: its own classes, then those of the other jars, as a plugin reaches those it depends on. */
  private static final class JarLoader extends URLClassLoader {

    private final List<JarLoader> jars;

    JarLoader(final Path jar, final List<JarLoader> jars) throws IOException {
      super(new URL[] {jar.toUri().toURL()}, Host.class.getClassLoader());
      this.jars = jars;
      jars.add(this);
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
      try {
        return this.own(name);
      } catch (final ClassNotFoundException notHere) {
        for (final JarLoader other : this.jars) {
          try {
            if (other != this) return other.own(name);
          } catch (final ClassNotFoundException notThere) {
            // the next jar
          }
        }
        throw notHere;
      }
    }

    private Class<?> own(final String name) throws ClassNotFoundException {
      synchronized (this.getClassLoadingLock(name)) {
        final Class<?> loaded = this.findLoadedClass(name);
        return loaded != null ? loaded : super.findClass(name);
      }
    }
  }

  /** Loads each jar in plugins/ by its plugin.yml, each in its own class loader. */
  void loadJars() throws IOException {
    final List<JarLoader> loaders = new java.util.concurrent.CopyOnWriteArrayList<>();
    final Path dir = this.folder.resolve("plugins");
    final List<Path> jars;
    try (Stream<Path> files = Files.list(dir)) {
      // Jars load in file-name order; unlike Bukkit, depend, softdepend and loadbefore do not
      // order loading, and a missing hard dependency does not stop a plugin from loading.
      jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
    }
    for (final Path jar : jars) {
      try (JarFile file = new JarFile(jar.toFile())) {
        if (file.getEntry("plugin.yml") == null) throw new IOException("no plugin.yml");
        final PluginDescriptionFile description;
        try (InputStream yml = file.getInputStream(file.getEntry("plugin.yml"))) {
          description = new PluginDescriptionFile(yml);
        }
        this.load(description, new JarLoader(jar, loaders));
      } catch (final Exception failed) {
        this.logger.log(Level.SEVERE, "Could not load 'plugins/" + jar.getFileName() + "'", failed);
      }
    }
  }

  /** Makes the plugin's main class, hands it its place, and calls onLoad. */
  JavaPlugin load(final PluginDescriptionFile description, final ClassLoader loader) throws ReflectiveOperationException {
    final JavaPlugin plugin =
        Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    this.add(plugin, description);
    this.logger.info("Loading " + description.getFullName());
    plugin.onLoad();
    return plugin;
  }

  private void add(final JavaPlugin plugin, final PluginDescriptionFile description) {
    plugin.init(this, description, this.folder.resolve("plugins").resolve(description.getName()).toFile());
    this.plugins.add(plugin);
  }

  void enableAll() {
    this.plugins.enableOrder().forEach(this.plugins::enable);
  }

  void disableAll() {
    this.plugins.reversed().forEach(this.plugins::disable);
  }

  void cancelTasks(final Plugin plugin) {
    this.ticks.cancelTasks(plugin);
    this.async.cancelTasks(plugin);
  }

  // ---- players ----

  /** The offline-mode id of a name. */
  static UUID offlineId(final String name) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  /** The player joins (on the server thread): the join event fires and everyone is told. */
  StandInPlayer join(final String name) {
    if (!NAME.matcher(name).matches()) throw new IllegalArgumentException("Not a player name: " + name);
    final Player there = this.getPlayerExact(name);
    if (there != null) return (StandInPlayer) there;
    final UUID id = offlineId(name);
    final StandInPlayer player = new StandInPlayer(this, id, name, this.inventories.computeIfAbsent(id, key -> new Slots()));
    if (!name.equals(this.cache.put(id, name))) this.saveCache();
    this.online.put(id, player);
    final PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
    this.plugins.callEvent(event);
    if (event.joinMessage() != null) this.broadcast(event.joinMessage());
    return player;
  }

  /** The player leaves (on the server thread): the quit event fires, then their tasks retire. */
  boolean quit(final String name) {
    final Player there = this.getPlayerExact(name);
    if (!(there instanceof final StandInPlayer player)) return false;
    final PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(name + " left the game", NamedTextColor.YELLOW));
    this.plugins.callEvent(event);
    this.online.remove(player.getUniqueId());
    player.left();
    if (event.quitMessage() != null) this.broadcast(event.quitMessage());
    this.ticks.retire(player);
    return true;
  }

  private void broadcast(final Component message) {
    this.online.values().forEach(player -> player.sendMessage(message));
    this.console.sendMessage(message);
  }

  private void saveCache() {
    final Map<String, String> out = new java.util.TreeMap<>();
    this.cache.forEach((id, name) -> out.put(id.toString(), name));
    try {
      Files.writeString(this.folder.resolve("usercache.json"), new Gson().toJson(out));
    } catch (final IOException failed) {
      this.logger.warning("Couldn't save usercache.json: " + failed.getMessage());
    }
  }

  boolean isOp(final UUID id) {
    return this.ops.contains(id);
  }

  void setOp(final UUID id, final boolean op) {
    if (op) {
      this.ops.add(id);
    } else {
      this.ops.remove(id);
    }
  }

  // ---- Server ----

  @Override
  public String getName() {
    return "StandIn";
  }

  @Override
  public String getVersion() {
    return "1.0-standin (MC: 1.21.8)";
  }

  @Override
  public boolean getOnlineMode() {
    // Online mode is fixed off, so every player who joins gets the offline id from offlineId.
    return false;
  }

  @Override
  public Logger getLogger() {
    return this.logger;
  }

  @Override
  public Collection<? extends Player> getOnlinePlayers() {
    return List.copyOf(this.online.values());
  }

  @Override
  public Player getPlayer(final UUID id) {
    return this.online.get(id);
  }

  @Override
  public Player getPlayerExact(final String name) {
    return this.online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
  }

  @Override
  public OfflinePlayer getOfflinePlayer(final UUID id) {
    final Player player = this.getPlayer(id);
    return player != null ? player : new Known(id, this.cache.get(id));
  }

  @Override
  public OfflinePlayer getOfflinePlayerIfCached(final String name) {
    final Player player = this.getPlayerExact(name);
    if (player != null) return player;
    return this.cache.entrySet().stream()
        .filter(entry -> entry.getValue().equalsIgnoreCase(name))
        .findFirst()
        .map(entry -> new Known(entry.getKey(), entry.getValue()))
        .orElse(null);
  }

  @Override
  public PlayerProfile createProfile(final UUID id, final String name) {
    if (id == null && name == null) throw new IllegalArgumentException("Name and ID can not both be blank");
    return new Profile(id, name);
  }

  @Override
  public org.bukkit.plugin.PluginManager getPluginManager() {
    return this.plugins;
  }

  @Override
  public org.bukkit.plugin.ServicesManager getServicesManager() {
    return this.services;
  }

  @Override
  public BukkitScheduler getScheduler() {
    return this.ticks;
  }

  @Override
  public GlobalRegionScheduler getGlobalRegionScheduler() {
    return this.ticks;
  }

  @Override
  public AsyncScheduler getAsyncScheduler() {
    return this.async;
  }

  @Override
  public CommandMap getCommandMap() {
    return this.commands;
  }

  @Override
  public ConsoleCommandSender getConsoleSender() {
    return this.console;
  }

  @Override
  public ItemFactory getItemFactory() {
    return this.items;
  }

  @Override
  public boolean isPrimaryThread() {
    return this.ticks.isServerThread();
  }

  @Override
  public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
    if (!this.isPrimaryThread()) throw new IllegalStateException("Command Dispatched Async: " + commandLine);
    if (this.commands.dispatch(sender, commandLine)) return true;
    sender.sendMessage("Unknown command. Type \"/help\" for help.");
    return false;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Registry<T> getRegistry(final RegistryKey<T> key) {
    // Only the sound event registry exists here, and it knows just the names in SOUNDS, giving
    // null for others; any other key throws, where Paper has a registry for every key.
    if (key != RegistryKey.SOUND_EVENT) throw new IllegalArgumentException("No registry " + key.key());
    return (Registry<T>) (Registry<Sound>)
        sound -> "minecraft".equals(sound.namespace()) && SOUNDS.contains(sound.value()) ? new SoundEvent(sound) : null;
  }

  /** Answers {@code %identifier_params%} for the player, who may be offline. */
  String placeholders(final String name, final String text) {
    final OfflinePlayer player = this.getOfflinePlayerIfCached(name);
    return PlaceholderAPI.setPlaceholders(player != null ? player : new Known(offlineId(name), name), text);
  }
}
