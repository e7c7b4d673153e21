package co.callavan.xvote.core.db;

import co.callavan.xvote.core.task.Tasks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * News between the servers of a network sharing one MySQL database: each server writes its
 * changes to a table, and reads the others' from it about once a second.
 */
public final class ChangeFeed {

  /** How often the table is read, in milliseconds. */
  private static final long POLL_MS = 1_000;
  /**
   * How long a missing id is looked for again, in milliseconds. Ids are taken when a row is
   * written, not when it commits, so a row from a slower transaction can appear below one already
   * read; a rolled-back row never appears.
   */
  private static final long GAP_MS = 60_000;
  /** How long a change is kept before it is pruned, in milliseconds. */
  private static final long KEEP_MS = 60 * 60_000;
  /** The table is pruned once every this many polls. */
  private static final int PRUNE_EVERY = 60;

  /** One change another server published. */
  public record Change(String topic, String payload) {
  }

  /** Null when the feed is off. */
  private final Database database;
  private final Logger logger;
  /** This server's mark on its own changes, which it doesn't hand on. */
  private final String origin = UUID.randomUUID().toString();
  private final Map<String, List<Consumer<Change>>> subscribers = new ConcurrentHashMap<>();
  private volatile Supplier<? extends CompletableFuture<?>> resync =
      () -> CompletableFuture.completedFuture(null);
  private volatile boolean running;
  private volatile boolean started;

  // Used only by the polling loop.
  private Connection connection;
  /** Every id up to here has been read, or given up on. */
  private long floor;
  /** The ids above the floor already read. */
  private final Set<Long> handled = new HashSet<>();
  /** When the id just above the floor was first seen missing, or 0. */
  private long gapSince;
  /** The last poll failed, so news may have been missed. */
  private boolean failing;
  private int polls;

  private ChangeFeed(final Database database, final Logger logger) {
    this.database = database;
    this.logger = logger;
  }

  /** A feed that does nothing. */
  public static ChangeFeed off() {
    return new ChangeFeed(null, null);
  }

  /**
   * The feed for this server: off unless network mode is enabled, and off (with a warning) on
   * SQLite. On MySQL its table is made when missing, and reading starts after the newest change
   * already there.
   */
  public static ChangeFeed open(final Database database, final NetworkSettings network,
      final Logger logger) throws DatabaseException {
    if (!network.enabled()) {
      return off();
    }
    if (database.dialect() != Dialect.MYSQL) {
      logger.warning("Network mode needs storage type mysql; with " + database.description()
          + " it stays off.");
      return off();
    }
    final ChangeFeed feed = new ChangeFeed(database, logger);
    try (Connection c = database.connect(); Statement statement = c.createStatement()) {
      statement.executeUpdate(database.sql("CREATE TABLE IF NOT EXISTS {p}changes (id {rowid},"
          + " origin VARCHAR(36) NOT NULL, topic VARCHAR(32) NOT NULL,"
          + " payload VARCHAR(255) NOT NULL, at BIGINT NOT NULL){table}"));
      feed.floor = newest(c, database);
    } catch (SQLException e) {
      throw new DatabaseException("Couldn't open the network feed on " + database.description()
          + ": " + e.getMessage(), e);
    }
    return feed;
  }

  /** Whether this server takes part in a network. */
  public boolean on() {
    return database != null;
  }

  /** Hands each change other servers publish under {@code topic} to {@code subscriber}. */
  public void subscribe(final String topic, final Consumer<Change> subscriber) {
    subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
  }

  /**
   * What runs once reading works again after a failure, to catch up on what may have been
   * missed. Polling waits for its future, up to 30 seconds.
   */
  public void onResync(final Supplier<? extends CompletableFuture<?>> handler) {
    resync = handler;
  }

  /**
   * Writes a change in the caller's transaction, so the other servers hear of it only once that
   * commits. Does nothing when the feed is off.
   */
  public void publish(final Connection c, final String topic, final String payload)
      throws SQLException {
    if (!on()) {
      return;
    }
    try (PreparedStatement insert = c.prepareStatement(database.sql(
        "INSERT INTO {p}changes (origin, topic, payload, at) VALUES (?, ?, ?, ?)"))) {
      insert.setString(1, origin);
      insert.setString(2, topic);
      insert.setString(3, payload);
      insert.setLong(4, System.currentTimeMillis());
      insert.executeUpdate();
    }
  }

  /** Starts polling, off the server thread, until {@link #close}. */
  public void start(final Tasks tasks) {
    if (!on()) {
      return;
    }
    running = true;
    started = true;
    tasks.async(() -> {
      try {
        while (running) {
          poll();
          synchronized (this) {
            if (running) {
              wait(POLL_MS);
            }
          }
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        disconnect();
      }
    });
  }

  /** Stops polling. */
  public void close() {
    running = false;
    synchronized (this) {
      notifyAll();
    }
    // Without a polling loop to do it, the connection a direct poll opened is closed here.
    if (on() && !started) {
      disconnect();
    }
  }

  /** One round: hands on the changes not yet read, and prunes old ones now and then. */
  void poll() {
    try {
      if (connection == null) {
        connection = database.connect();
      }
      if (failing) {
        // Reading goes on from the newest change; the resync handler catches up on the rest.
        floor = newest(connection, database);
        handled.clear();
        gapSince = 0;
        failing = false;
        logger.info("Reading the network's changes again; catching up on what was missed.");
        resync();
      }
      final long now = System.currentTimeMillis();
      read(now);
      if (++polls % PRUNE_EVERY == 0) {
        try (PreparedStatement delete = connection.prepareStatement(
            database.sql("DELETE FROM {p}changes WHERE at < ?"))) {
          delete.setLong(1, now - KEEP_MS);
          delete.executeUpdate();
        }
      }
    } catch (SQLException e) {
      disconnect();
      if (!failing) {
        failing = true;
        logger.log(Level.WARNING, "Couldn't read the network's changes from "
            + database.description() + "; trying again every second.", e);
      }
    }
  }

  private void read(final long now) throws SQLException {
    try (PreparedStatement select = connection.prepareStatement(database.sql(
        "SELECT id, origin, topic, payload FROM {p}changes WHERE id > ? ORDER BY id"))) {
      select.setLong(1, floor);
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          if (handled.add(rows.getLong(1)) && !origin.equals(rows.getString(2))) {
            hand(new Change(rows.getString(3), rows.getString(4)));
          }
        }
      }
    }
    // The floor moves over ids read, and over a missing one once GAP_MS has passed.
    while (!handled.isEmpty()) {
      if (handled.remove(floor + 1)) {
        floor++;
        gapSince = 0;
      } else if (gapSince == 0) {
        gapSince = now;
      } else if (now - gapSince >= GAP_MS) {
        floor++;
      } else {
        break;
      }
    }
  }

  private void hand(final Change change) {
    for (final Consumer<Change> subscriber : subscribers.getOrDefault(change.topic(), List.of())) {
      try {
        subscriber.accept(change);
      } catch (RuntimeException e) {
        // One subscriber's failure is not a failed poll.
        logger.log(Level.WARNING, "Handling a network change (" + change.topic() + ") failed", e);
      }
    }
  }

  private void resync() {
    try {
      resync.get().get(30, TimeUnit.SECONDS);
    } catch (ExecutionException | TimeoutException | RuntimeException e) {
      logger.log(Level.WARNING, "Catching up on the network's changes failed", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static long newest(final Connection c, final Database database) throws SQLException {
    try (Statement statement = c.createStatement();
        ResultSet rows = statement.executeQuery(database.sql("SELECT MAX(id) FROM {p}changes"))) {
      // MAX of no rows is NULL, which reads as 0.
      return rows.next() ? rows.getLong(1) : 0;
    }
  }

  private void disconnect() {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException ignored) {
        // Nothing more to do with it.
      }
      connection = null;
    }
  }
}
