package co.callavan.xvote.core.player;

import co.callavan.xvote.core.task.Tasks;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Players' names and UUIDs, with the answers cached.
 *
 * <p>
 * Online players and the server's own caches are asked first. Anything else is looked up on the executor, and a name that was not
 * found is remembered for a while so it is not looked up again at once.
 */
public final class Profiles {

  /** A player known to the server. */
  public record Profile(UUID id, String name) {}

  /**
   * What the server answers.
   */
  interface Source {

    /** Online player by name. */
    Profile online(String name);

    /** Online player by UUID. */
    Profile online(UUID id);

    /** The server's own profile cache, so an offline player met before still resolves. */
    Profile serverCached(String name);

    /** May contact Mojang; called from the executor. */
    Profile lookUp(String name);

    /** May contact Mojang; called from the executor. */
    Profile lookUp(UUID id);
  }

  /**
   * Letters, digits and underscore, 1 to 16 of them; anything else is rejected before any cache or
   * lookup is asked.
   */
  private static final Pattern NAME = Pattern.compile("\\w{1,16}");

  /**
   * Each cache holds at most 2000 entries, and the least recently used entry goes first.
   */
  static final int KEEP = 2000;

  /**
   * How long "we don't know them" is believed.
   */
  static final long MISS_MS = 10 * 60_000L;

  private final Source source;
  private final Executor executor;
  private final LongSupplier clock;

  /**
   * Keys are names in lower case, so lookups ignore case.
   */
  private final Map<String, Profile> byName = lru();
  private final Map<UUID, Profile> byId = lru();
  /** name → when it was last looked for and not found. */
  private final Map<String, Long> missing = lru();
  /** Lookups already running, so a burst of requests for one key is one lookup and everyone waits on it. */
  private final Map<Object, CompletableFuture<Optional<Profile>>> asking = new ConcurrentHashMap<>();

  public Profiles(final Tasks tasks) {
    this(new ServerSource(), tasks::async, System::currentTimeMillis);
  }

  Profiles(final Source source, final Executor executor, final LongSupplier clock) {
    this.source = source;
    this.executor = executor;
    this.clock = clock;
  }

  /**
   * Access order means a plain get also reorders the map, so every read changes it; the
   * synchronized wrapper covers callers on executor threads.
   */
  private static <K, V> Map<K, V> lru() {
    return Collections.synchronizedMap(new LinkedHashMap<K, V>(64, 0.75F, true) {

      @Override
      protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return this.size() > KEEP;
      }
    });
  }

  /** Whether a string is even shaped like a player name, before anyone is asked about it. */
  public static boolean validName(final String name) {
    return NAME.matcher(name).matches();
  }

  public CompletableFuture<Optional<Profile>> byName(final String name) {
    // A malformed name answers empty at once and is never stored as missing.
    if (!validName(name)) return CompletableFuture.completedFuture(Optional.empty());

    final Optional<Profile> known = this.cached(name);
    if (known.isPresent()) return CompletableFuture.completedFuture(known);

    final String key = name.toLowerCase(Locale.ROOT);
    final Long lastLook = this.missing.get(key);
    // A miss holds for 600,000 ms: a name missed at t answers empty until t + 600,000, then is
    // looked up again.
    if (lastLook != null && this.clock.getAsLong() - lastLook < MISS_MS) {
      return CompletableFuture.completedFuture(Optional.empty());
    }
    // The lower-case key makes "Steve" and "steve" share one running lookup, while the lookup
    // itself gets the name as typed.
    return this.ask(key, () -> this.source.lookUp(name));
  }

  public CompletableFuture<Optional<Profile>> byId(final UUID id) {
    final Optional<Profile> known = this.cached(id);
    if (known.isPresent()) return CompletableFuture.completedFuture(known);
    // Ids have no miss memory, so every uncached id starts a lookup.
    return this.ask(id, () -> this.source.lookUp(id));
  }

  /**
   * Who this is, without looking anything up: online players, then this cache, then the server's profile cache.
   */
  public Optional<Profile> cached(final String name) {
    Profile profile = this.source.online(name);
    if (profile == null) profile = this.byName.get(name.toLowerCase(Locale.ROOT));
    if (profile == null) profile = this.source.serverCached(name);
    return this.found(profile);
  }

  public Optional<Profile> cached(final UUID id) {
    Profile profile = this.source.online(id);
    if (profile == null) profile = this.byId.get(id);
    return this.found(profile);
  }

  /** Stores a player's id and name, dropping an older name for the same id. */
  public void remember(final UUID id, final String name) {
    final Profile profile = new Profile(id, name);
    final Profile before = this.byId.put(id, profile);
    // After a rename the old name is dropped, so it no longer resolves to this id; a change of
    // case only keeps the same key.
    if (before != null && !before.name().equalsIgnoreCase(name)) {
      this.byName.remove(before.name().toLowerCase(Locale.ROOT));
    }
    this.byName.put(name.toLowerCase(Locale.ROOT), profile);
    // A name that now resolves is no longer treated as missing.
    this.missing.remove(name.toLowerCase(Locale.ROOT));
  }

  private Optional<Profile> found(final Profile profile) {
    if (profile == null) return Optional.empty();
    // Every hit, even an online player's, is written back into both caches.
    this.remember(profile.id(), profile.name());
    return Optional.of(profile);
  }

  /** Runs a lookup on the executor, once per key at a time, and remembers a missed name. */
  private CompletableFuture<Optional<Profile>> ask(final Object key, final Supplier<Profile> lookUp) {
    final CompletableFuture<Optional<Profile>> mine = new CompletableFuture<>();
    // Only the first caller schedules the lookup; later callers for the same key get the future
    // already running.
    final CompletableFuture<Optional<Profile>> running = this.asking.putIfAbsent(key, mine);
    if (running != null) return running;

    try {
      this.executor.execute(() -> {
        try {
          final Profile profile = lookUp.get();
          // Only name keys are remembered as missing, and they are already in lower case.
          if (profile == null && key instanceof final String name) {
            this.missing.put(name, this.clock.getAsLong());
          }
          final Optional<Profile> result = this.found(profile);
          // The two-argument remove takes out only this future, never one that a later lookup put
          // there.
          this.asking.remove(key, mine);
          mine.complete(result);
        } catch (final RuntimeException e) {
          this.asking.remove(key, mine);
          mine.completeExceptionally(e);
        }
      });
    } catch (final RuntimeException e) {
      // If the executor refuses the task, the future fails and the key is freed, so the next call
      // tries again.
      this.asking.remove(key, mine);
      mine.completeExceptionally(e);
    }
    return mine;
  }

  /** The real server. */
  private static final class ServerSource implements Source {

    private static final Function<Player, Profile> OF_PLAYER =
        player -> new Profile(player.getUniqueId(), player.getName());

    @Override
    public Profile online(final String name) {
      final Player player = Bukkit.getPlayerExact(name);
      return player == null ? null : OF_PLAYER.apply(player);
    }

    @Override
    public Profile online(final UUID id) {
      final Player player = Bukkit.getPlayer(id);
      return player == null ? null : OF_PLAYER.apply(player);
    }

    @Override
    public Profile serverCached(final String name) {
      final OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
      // An entry with no name counts as unknown.
      return offline == null || offline.getName() == null ? null : new Profile(offline.getUniqueId(), offline.getName());
    }

    @Override
    public Profile lookUp(final String name) {
      return ServerSource.complete(Bukkit.createProfile(null, name));
    }

    @Override
    public Profile lookUp(final UUID id) {
      // A name the server already knows for this id avoids the remote lookup.
      final String known = Bukkit.getOfflinePlayer(id).getName();
      if (known != null) return new Profile(id, known);
      return ServerSource.complete(Bukkit.createProfile(id, null));
    }

    /** Asks Mojang for whatever the profile is missing. */
    private static Profile complete(final PlayerProfile profile) {
      // Completes without textures; a failed lookup or an incomplete profile answers null.
      if (!profile.complete(false) || profile.getId() == null || profile.getName() == null) return null;
      return new Profile(profile.getId(), profile.getName());
    }
  }
}
