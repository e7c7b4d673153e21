/*
 * Tests schema migration on SQLite and on MariaDB: two numbered steps are applied twice, and
 * exactly one row must remain. It also supplies mariadb() and drop(), which ChangeFeedTest reuses.
 */
package co.callavan.xvote.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

  /** The MariaDB the tests use, with a table prefix of its own for each run. */
  static StorageSettings mariadb() {
    // "t" plus the first 8 characters of a random UUID plus "_", so the prefix starts with a
    // letter and differs on each call.
    String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
    return new StorageSettings(Dialect.MYSQL, "127.0.0.1", 3306, "test", "root", "", prefix);
  }

  /** Drops the tables a run made. */
  static void drop(Database database, String... tables) throws SQLException {
    try (Connection c = database.connect(); Statement statement = c.createStatement()) {
      for (String table : tables) {
        // sql() puts the prefix in for {p}. IF EXISTS keeps a table the run never made from
        // failing the drop.
        statement.executeUpdate(database.sql("DROP TABLE IF EXISTS {p}" + table));
      }
    }
  }

  /**
   * The same text must run on both dialects, so {rowid}, {blob} and {table} are filled in by the
   * database.
   */
  private static final List<SchemaStep> STEPS = List.of(
      SchemaStep.of(1, "a table", "CREATE TABLE {p}things (id {rowid}, data {blob}){table}"),
      SchemaStep.of(2, "a row", "INSERT INTO {p}things (data) VALUES (NULL)"));

  /** Migrates twice and gives the rows the steps left: one when the second run did nothing. */
  private static long migrateTwice(Database database) throws Exception {
    database.migrate(STEPS);
    // The second run must skip both steps; rerunning step 2 would leave 2 rows and fail the
    // assertion.
    database.migrate(STEPS);
    try (Connection c = database.connect(); Statement statement = c.createStatement();
        ResultSet rows = statement.executeQuery(database.sql("SELECT COUNT(*) FROM {p}things"))) {
      // COUNT(*) always returns exactly one row, so a single next() puts the count in column 1.
      rows.next();
      return rows.getLong(1);
    }
  }

  @Test
  void migratesSqliteOnce(@TempDir Path folder) throws Exception {
    Database database = Database.open(StorageSettings.defaults("xvote_"), folder.resolve("data/votes.db"));
    assertEquals(1, migrateTwice(database));
  }

  @Test
  void migratesMariadbOnce() throws Exception {
    Database database = Database.open(mariadb(), Path.of("unused.db"));
    try {
      assertEquals(1, migrateTwice(database));
    } finally {
      // schema_steps is dropped too, since migrating makes it alongside things.
      drop(database, "things", "schema_steps");
    }
  }
}
