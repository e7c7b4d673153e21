package co.callavan.xvote.core.db;

import co.callavan.xvote.core.config.Comment;

/** Whether this server shares its changes with the others on the same MySQL database. */
public record NetworkSettings(
    @Comment({
        "true shares votes with the other servers. Needs storage type mysql, with the same",
        "database and table-prefix on every server of the network."
    })
    boolean enabled) {

  /** Network mode off. */
  public static final NetworkSettings DEFAULTS = new NetworkSettings(false);
}
