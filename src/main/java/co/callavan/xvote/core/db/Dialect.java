package co.callavan.xvote.core.db;

/** The SQL a database speaks; also the storage type chosen in config.yml. */
public enum Dialect {
  /** A file in the plugin's folder, for a single server. */
  SQLITE,
  /** A MySQL or MariaDB server, which several servers can share. */
  MYSQL
}
