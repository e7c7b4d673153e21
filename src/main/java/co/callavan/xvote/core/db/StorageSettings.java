package co.callavan.xvote.core.db;

import co.callavan.xvote.core.config.Comment;
import co.callavan.xvote.core.config.Range;

/** Where a plugin keeps its tables: a SQLite file, or a MySQL/MariaDB server. */
public record StorageSettings(
    @Comment("sqlite or mysql. The rest is only read for mysql.")
    Dialect type,
    @Comment("The MySQL server's address.")
    String host,
    @Range(min = 1, max = 65535)
    int port,
    @Comment("The database to use; it must exist already.")
    String database,
    String username,
    String password,
    @Comment({
        "Put before each table's name, so several plugins or servers can share one database.",
        "Letters, digits and _ only."
    })
    String tablePrefix) {

  /** SQLite, with MySQL's usual address filled in for anyone switching. */
  public static StorageSettings defaults(final String tablePrefix) {
    return new StorageSettings(Dialect.SQLITE, "localhost", 3306, "minecraft", "root", "", tablePrefix);
  }
}
