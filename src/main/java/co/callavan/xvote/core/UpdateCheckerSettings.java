package co.callavan.xvote.core;

import co.callavan.xvote.core.config.Comment;

/** Whether to look for a newer version once after start. */
public record UpdateCheckerSettings(
    @Comment("Look for a newer version once after start and say so in the console.")
        boolean enabled) {

  public static final UpdateCheckerSettings DEFAULTS = new UpdateCheckerSettings(true);
}
