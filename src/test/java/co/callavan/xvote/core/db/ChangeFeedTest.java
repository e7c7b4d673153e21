/*
 * Tests ChangeFeed with two feeds on one MariaDB database that both subscribe to "vote". The
 * publisher writes inside a transaction it controls, and each poll delivers whatever is new to
 * that feed's handlers. The tests expect only committed changes to be heard, and a feed never to
 * hear its own change.
 */
package co.callavan.xvote.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChangeFeedTest {

  private final NetworkSettings on = new NetworkSettings(true);
  private final Logger logger = Logger.getAnonymousLogger();
  private Database database;
  private ChangeFeed publisher;
  private ChangeFeed listener;
  private final List<String> heardByPublisher = new ArrayList<>();
  private final List<String> heardByListener = new ArrayList<>();

  @BeforeEach
  void open() throws Exception {
    // mariadb() gives a fresh table prefix, so this run's changes table is kept apart from other
    // runs.
    database = Database.open(DatabaseTest.mariadb(), Path.of("unused.db"));
    publisher = ChangeFeed.open(database, on, logger);
    listener = ChangeFeed.open(database, on, logger);
    publisher.subscribe("vote", change -> heardByPublisher.add(change.payload()));
    listener.subscribe("vote", change -> heardByListener.add(change.payload()));
  }

  @AfterEach
  void close() throws Exception {
    publisher.close();
    listener.close();
    // Dropped after each test so prefixed tables don't pile up in the shared database.
    DatabaseTest.drop(database, "changes");
  }

  private void publish(String payload, boolean commit) throws Exception {
    try (Connection c = database.connect()) {
      // With autocommit off, the publish is part of this transaction, and the commit or rollback
      // below decides whether it lands.
      c.setAutoCommit(false);
      publisher.publish(c, "vote", payload);
      if (commit) {
        c.commit();
      } else {
        c.rollback();
      }
    }
  }

  @Test
  void othersHearACommittedChangeAndThePublisherDoesNot() throws Exception {
    publish("7", true);
    listener.poll();
    // Polled after the listener, yet the publisher is expected to hear nothing of its own change.
    publisher.poll();
    assertEquals(List.of("7"), heardByListener);
    assertEquals(List.of(), heardByPublisher);
  }

  @Test
  void aRolledBackChangeIsNeverHeard() throws Exception {
    // "8" is rolled back and "9" committed. Across two polls only "9" arrives, and only once.
    publish("8", false);
    publish("9", true);
    listener.poll();
    listener.poll();
    assertEquals(List.of("9"), heardByListener);
  }
}
