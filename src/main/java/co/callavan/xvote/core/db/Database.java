package co.callavan.xvote.core.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * The database a plugin keeps its tables in: a SQLite file or a MySQL/MariaDB server.
 */
public final class Database {

  /** How long, in milliseconds, a SQLite connection waits for another one's lock. */
  private static final int SQLITE_WAIT_MS = 10_000;

  private final Dialect dialect;
  private final String url;
  private final Properties login;
  private final String prefix;
  private final String description;

  private Database(
      final Dialect dialect,
      final String url,
      final Properties login,
      final String prefix,
      final String description) {
    this.dialect = dialect;
    this.url = url;
    this.login = login;
    this.prefix = prefix;
    this.description = description;
  }

  /**
   * Opens the database the settings choose, and checks that it can be reached.
   *
   * @param settings   the storage settings
   * @param sqliteFile where the SQLite file goes; its folder is made if missing
   */
  public static Database open(final StorageSettings settings, final Path sqliteFile)
      throws DatabaseException {
    // The prefix is pasted into every statement, so it may only hold what a table name can.
    if (!settings.tablePrefix().matches("\\w*")) {
      throw new DatabaseException(
          "storage.table-prefix (\"" + settings.tablePrefix() + "\") may hold only letters, digits and _.");
    }
    final Properties login = new Properties();
    final Database database;
    if (settings.type() == Dialect.MYSQL) {
      login.setProperty("user", settings.username());
      login.setProperty("password", settings.password());
      // In milliseconds: an unreachable or stalled server fails instead of blocking forever.
      login.setProperty("connectTimeout", "10000");
      login.setProperty("socketTimeout", "60000");
      database = new Database(Dialect.MYSQL,
          "jdbc:mysql://" + settings.host() + ":" + settings.port() + "/" + settings.database(),
          login, settings.tablePrefix(),
          "MySQL at " + settings.host() + ":" + settings.port() + "/" + settings.database());
    } else {
      // A second connection waits this long on a lock rather than failing at once.
      login.setProperty("busy_timeout", Integer.toString(SQLITE_WAIT_MS));
      database = new Database(Dialect.SQLITE, "jdbc:sqlite:" + sqliteFile.toAbsolutePath(),
          login, settings.tablePrefix(), "SQLite (" + sqliteFile.getFileName() + ")");
      try {
        Files.createDirectories(sqliteFile.toAbsolutePath().getParent());
      } catch (IOException e) {
        throw new DatabaseException("Couldn't make the folder for " + database.description + ": " + e, e);
      }
    }
    // One connection up front, so a wrong address or login is reported at startup.
    try (Connection ignored = database.connect()) {
      return database;
    } catch (SQLException e) {
      throw new DatabaseException("Couldn't open " + database.description + ": " + e.getMessage(), e);
    }
  }

  /** A new connection, which the caller closes. */
  public Connection connect() throws SQLException {
    return DriverManager.getConnection(url, login);
  }

  public Dialect dialect() {
    return dialect;
  }

  /**
   * The statement with its placeholders filled for this dialect: {@code {p}} the table prefix,
   * {@code {rowid}} an id column numbered by the database, {@code {table}} the options after a
   * CREATE TABLE, {@code {blob}} a column type for bytes.
   */
  public String sql(final String statement) {
    final boolean mysql = dialect == Dialect.MYSQL;
    return statement
        .replace("{p}", prefix)
        .replace("{rowid}", mysql ? "BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
            : "INTEGER PRIMARY KEY AUTOINCREMENT")
        .replace("{table}", mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "")
        .replace("{blob}", mysql ? "LONGBLOB" : "BLOB");
  }

  /** Such as {@code SQLite (votes.db)} or {@code MySQL at host:3306/db}; never the password. */
  public String description() {
    return description;
  }

  /**
   * Runs, in order, the steps newer than the last one run here, each in one transaction, and
   * remembers the last in a table of its own. MySQL commits each CREATE at once, so there only
   * the other statements of a failed step are undone.
   */
  public void migrate(final List<SchemaStep> steps) throws DatabaseException {
    try (Connection connection = connect()) {
      int last;
      try (Statement statement = connection.createStatement()) {
        statement.executeUpdate(sql(
            "CREATE TABLE IF NOT EXISTS {p}schema_steps (step INT NOT NULL PRIMARY KEY){table}"));
        try (ResultSet rows = statement.executeQuery(sql("SELECT MAX(step) FROM {p}schema_steps"))) {
          // MAX of no rows is NULL, which reads as 0: no step run yet.
          last = rows.next() ? rows.getInt(1) : 0;
        }
      }
      for (final SchemaStep step : steps) {
        if (step.number() > last) {
          run(connection, step);
          last = step.number();
        }
      }
    } catch (SQLException e) {
      throw new DatabaseException("Couldn't read the schema steps of " + description + ": " + e.getMessage(), e);
    }
  }

  private void run(final Connection connection, final SchemaStep step) throws DatabaseException {
    try {
      connection.setAutoCommit(false);
      try (Statement statement = connection.createStatement()) {
        for (final String each : step.statements()) {
          statement.executeUpdate(sql(each));
        }
      }
      try (PreparedStatement done = connection.prepareStatement(
          sql("INSERT INTO {p}schema_steps (step) VALUES (?)"))) {
        done.setInt(1, step.number());
        done.executeUpdate();
      }
      connection.commit();
      connection.setAutoCommit(true);
    } catch (SQLException e) {
      try {
        connection.rollback();
      } catch (SQLException ignored) {
        // The step's own error is the one reported.
      }
      throw new DatabaseException("Schema step " + step.number() + " (" + step.description()
          + ") failed on " + description + ": " + e.getMessage(), e);
    }
  }
}
