/*
 * Runs the plugin in network mode on MySQL with a random table prefix, and opens a second
 * Database, Ledger and ChangeFeed on the same tables in this JVM to act as another server. That
 * side stores votes and publishes changes the plugin must act on, and records each "vote" change
 * it hears, so a vote received here can be checked as heard there. After the tests, the feed and
 * server stop before the tables are dropped.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.VoteSource;
import co.callavan.xvote.api.XVoteApi;
import co.callavan.xvote.core.db.ChangeFeed;
import co.callavan.xvote.core.db.Database;
import co.callavan.xvote.core.db.Dialect;
import co.callavan.xvote.core.db.NetworkSettings;
import co.callavan.xvote.core.db.StorageSettings;
import co.callavan.xvote.core.task.Tasks;
import co.callavan.xvote.receiver.VoteClient;
import co.callavan.xvote.storage.Ledger;
import co.callavan.xvote.storage.Store;
import co.callavan.xvote.vote.IncomingVote;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/**
 * Network mode on MariaDB. This JVM's server runs xVote; a second Ledger and ChangeFeed on
 * the same tables play the other server.
 */
class NetworkTest {

  /**
   * A random prefix keeps each run's tables apart in the shared test database.
   */
  private static final String PREFIX = "n" + UUID.randomUUID().toString().substring(0, 8) + "_";
  /**
   * Filled on the feed's thread and read by until() on the test thread, so it needs a thread-safe
   * list.
   */
  private static final List<String> heardThere = new CopyOnWriteArrayList<>();
  private static XVote plugin;
  private static Database other;
  private static Ledger ledger;
  private static ChangeFeed feed;

  @BeforeAll
  static void start() throws Exception {
    plugin = TestServer.start("storage:\n  type: mysql\n  host: 127.0.0.1\n  port: 3306\n  database: test\n"
        + "  username: root\n  password: ''\n  table-prefix: " + PREFIX + "\nnetwork:\n  enabled: true\n"
        + "party:\n  enabled: true\n  votes: 10\n  progress-every: 0\n");
    // Waits for network mode to come up before the other side opens the same tables.
    StandInServer.waitFor("sharing votes with the network.");
    // The same MYSQL settings and prefix as the plugin's, so both sides read and write one set of
    // tables.
    other = Database.open(new StorageSettings(Dialect.MYSQL, "127.0.0.1", 3306, "test", "root", "", PREFIX),
        Path.of("unused.db"));
    ledger = new Ledger(other);
    feed = ChangeFeed.open(other, new NetworkSettings(true), Logger.getAnonymousLogger());
    feed.subscribe("vote", change -> heardThere.add(change.payload()));
    // The feed's reads run on the Tasks of an already loaded plugin.
    feed.start(new Tasks(Bukkit.getPluginManager().getPlugin("Vault")));
  }

  @AfterAll
  static void dropTables() throws Exception {
    // Stopping the feed and the server first means nothing reads the tables while they are
    // dropped.
    feed.close();
    StandInServer.stop();
    onOther(c -> {
      // Every table under the prefix, including schema_steps and changes, which the database and
      // feed add.
      for (String table : List.of("votes", "voters", "held", "state", "schema_steps", "changes")) {
        c.createStatement().executeUpdate(other.sql("DROP TABLE IF EXISTS {p}" + table));
      }
      return null;
    });
  }

  @Test
  void newsFromTheOtherServerPaysHereAndVotesHereAreHeardThere() throws Exception {
    final UUID eve = StandInServer.join("Eve").getUniqueId();
    // Eve is online here, so the vote stored and published there is paid here.
    otherServerVote(eve, "Eve", true);
    // "left:4" sets how many votes this server shows until the party.
    publish("party", "left:4");
    StandInServer.waitFor("[Eve] » Thanks for voting on TopList");
    StandInServer.waitFor("» 4 more votes until the vote party.");
    until(() -> XVoteApi.get().stats(eve).total() == 1);

    // Player figures changed on the other server, a party there, and a vote here for a player who
    // isn't here, which is news for the other server.
    onOther(c -> {
      // The row is changed behind the plugin's back; the "player" change makes this server read
      // Eve's total of 5 again.
      c.createStatement().executeUpdate(other.sql("UPDATE {p}voters SET total = 5 WHERE uuid = '" + eve + "'"));
      feed.publish(c, "player", eve.toString());
      feed.publish(c, "party", "start:" + System.currentTimeMillis());
      return null;
    });
    final String token = plugin.receiver().credentials().tokens().all().get("default");
    // Dan isn't on this server, so the plugin publishes the vote, which the other side hears as a
    // vote id whose stored name is Dan.
    assertNull(VoteClient.sendV2("127.0.0.1", TestServer.port, token,
        new VoteClient.Vote("TopList", "Dan", "1.2.3.4", "1"), 5000));
    StandInServer.waitFor("[Eve] » Vote party! Here's a golden apple.");
    until(() -> XVoteApi.get().stats(eve).total() == 5);
    // Each heard payload is a vote id; reading it through the other ledger finds Dan's vote.
    until(() -> heardThere.stream().anyMatch(id -> "Dan".equals(read(Long.parseLong(id)))));
  }

  @Test
  void missedNewsIsCaughtUpWhenTheFeedReadsAgain() throws Exception {
    final UUID fay = StandInServer.join("Fay").getUniqueId();
    // Renaming the changes table away makes this server's reads fail until it is renamed back.
    onOther(c -> c.createStatement().executeUpdate(other.sql("RENAME TABLE {p}changes TO {p}changes_off")));
    StandInServer.waitFor("Couldn't read the network's changes");
    // Stored while no news could be read, and never published.
    otherServerVote(fay, "Fay", false);
    onOther(c -> c.createStatement().executeUpdate(other.sql("RENAME TABLE {p}changes_off TO {p}changes")));
    StandInServer.waitFor("Reading the network's changes again; catching up on what was missed.");
    StandInServer.waitFor("Paying Fay for 1 votes from while they were away.");
    StandInServer.waitFor("[Fay] » Thanks for voting on TopList");
    assertEquals(1, XVoteApi.get().stats(fay).total());
  }

  /** The other server stores and counts a vote, and publishes it the way Votes does. */
  private static void otherServerVote(UUID player, String name, boolean publish) throws Exception {
    onOther(c -> {
      final long now = System.currentTimeMillis();
      final IncomingVote vote =
          new IncomingVote("TopList", name, "", Long.toString(now), VoteSource.VOTIFIER_V2, now);
      final long id = ledger.insert(c, vote, player, name, null);
      // Counting uses the plugin's periods, so day and month follow this server's time zone.
      ledger.count(c, id, player, name, "TopList", now, plugin.periods());
      if (publish) {
        feed.publish(c, "vote", Long.toString(id));
      }
      return null;
    });
  }

  private static void publish(String topic, String payload) throws Exception {
    onOther(c -> {
      feed.publish(c, topic, payload);
      return null;
    });
  }

  private static String read(long id) {
    try {
      // Checked exceptions become an AssertionError so the call fits inside a BooleanSupplier.
      return onOther(c -> ledger.read(c, id).name());
    } catch (Exception failed) {
      throw new AssertionError(failed);
    }
  }

  /** One transaction on the other server's connection. */
  private static <T> T onOther(Store.Job<T> job) throws Exception {
    try (Connection c = other.connect()) {
      // Auto-commit off so the job's writes and any publish it makes commit together at the end.
      c.setAutoCommit(false);
      final T result = job.run(c);
      c.commit();
      return result;
    }
  }

  private static void until(BooleanSupplier done) throws InterruptedException {
    // Polls every 50 ms up to 200 times, about ten seconds, then asserts once more so a timeout
    // fails the test.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }
}
