/*
 * Writes other plugins' vote stores where they would sit under plugins/ and runs /xvote import
 * against them, then reads the all-time board to see the totals. An import is refused the second
 * time for the same source unless the command ends in "again", which adds the totals on top of
 * what is there. The MySQL part needs a MySQL server on the local default port with a test
 * database and an empty root password.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** All-time totals imported from VotingPlugin and SuperbVote. */
class ImportTest {

  private static Path plugins;

  @BeforeAll
  static void start() {
    TestServer.start("");
    plugins = TestServer.folder.resolve("plugins");
  }

  @Test
  void votingPluginTotalsImportOnceUnlessAgain() throws Exception {
    // The source's database doesn't exist yet, so the first try reports the missing file.
    StandInServer.line("xvote import votingplugin");
    StandInServer.waitFor("Couldn't import from votingplugin: there's no plugins/VotingPlugin/Users.db.");

    final Path db = Files.createDirectories(plugins.resolve("VotingPlugin")).resolve("Users.db");
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
        Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE Users (uuid TEXT, PlayerName TEXT, AllTimeTotal TEXT, lastvotes TEXT)");
      // Three rows: Ivy with 12, Gus with 0 and a row whose id isn't a UUID; the reply counts 1
      // player, so the zero total and the bad id are left out.
      s.executeUpdate("INSERT INTO Users VALUES ('" + UUID.randomUUID() + "', 'Ivy', '12',"
          + " 'TopList//1700000000000%line%Other//1700000500000'),"
          + " ('" + UUID.randomUUID() + "', 'Gus', '0', ''), ('not-a-uuid', 'Bad', '3', '')");
    }
    StandInServer.line("xvote import votingplugin");
    StandInServer.waitFor("Imported the all-time totals of 1 players from plugins/VotingPlugin/Users.db.");
    // Ivy's 12 arrive as her all-time total.
    assertTrue(top().contains(" #1 Ivy 12 votes"), ImportTest::top);

    StandInServer.line("xvote import votingplugin");
    StandInServer.waitFor("VotingPlugin's totals were imported before");
    StandInServer.clearOutput();
    // The source name matches in any case, and "again" imports once more: 12 plus 12 gives 24.
    StandInServer.line("xvote import VotingPlugin again");
    StandInServer.waitFor("Imported the all-time totals of 1 players");
    assertTrue(top().contains(" #1 Ivy 24 votes"), ImportTest::top);
  }

  @Test
  void superbVoteTotalsFromJsonThenFromItsMysqlTable() throws Exception {
    // Ned's record has no name: it is taken from the server's cache of players who joined.
    final UUID ned = StandInServer.join("Ned").getUniqueId();
    // Ned joins and quits so the server knows his name for the record that holds only a count.
    StandInServer.quit("Ned");
    final Path folder = Files.createDirectories(plugins.resolve("SuperbVote"));
    // The first record is a bare count keyed by Ned's UUID; the second is an object carrying its
    // own name.
    Files.writeString(folder.resolve("votes.json"), "{\"records\": {\"" + ned + "\": 7, \""
        + UUID.randomUUID() + "\": {\"votes\": 3, \"lastKnownUsername\": \"Kim\", \"lastVoted\": 1700000000000}}}");
    StandInServer.line("xvote import superbvote");
    StandInServer.waitFor("Imported the all-time totals of 2 players from plugins/SuperbVote/votes.json.");
    assertTrue(top().contains(" Ned 7 votes") && top().contains(" Kim 3 votes"), ImportTest::top);

    final String table = "sv_" + UUID.randomUUID().toString().substring(0, 8);
    // The source's config now points at MySQL, so the next import reads the table instead of
    // votes.json.
    Files.writeString(folder.resolve("config.yml"), "storage:\n  database: mysql\n  mysql:\n"
        + "    host: 127.0.0.1\n    port: 3306\n    database: test\n    username: root\n"
        + "    password: ''\n    table: " + table + "\n");
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
        Statement s = c.createStatement()) {
      // A random table name keeps runs apart; the finally block drops it.
      s.executeUpdate("CREATE TABLE " + table + " (uuid VARCHAR(36), last_name VARCHAR(16),"
          + " votes INT, last_vote TIMESTAMP NULL)");
      try {
        s.executeUpdate("INSERT INTO " + table + " VALUES ('" + ned + "', 'Ned', 4, NOW()),"
            + " ('" + UUID.randomUUID() + "', 'Zed', 0, NULL)");
        StandInServer.line("xvote import superbvote");
        // The earlier JSON import counts as done for this source, so "again" is needed.
        StandInServer.waitFor("SuperbVote's totals were imported before");
        StandInServer.line("xvote import superbvote again");
        StandInServer.waitFor("Imported the all-time totals of 1 players from MySQL at 127.0.0.1:3306, table " + table);
        // Ned's 4 from the table are added to his 7 from the JSON, giving 11; Zed with 0 is left
        // out, so 1 player.
        assertTrue(top().contains(" Ned 11 votes"), ImportTest::top);
      } finally {
        s.executeUpdate("DROP TABLE " + table);
      }
    }
  }

  /** The all-time board, once the import's reply is in. */
  private static String top() {
    // Lets the server finish its work so the board shows the import's writes.
    StandInServer.settle();
    return String.join("\n", StandInServer.line("vote top all"));
  }
}
