// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.permissions;

/** Who has a permission when nothing else says. */
public enum PermissionDefault {
  TRUE,
  FALSE,
  OP,
  NOT_OP;

  public boolean getValue(final boolean op) {
    return switch (this) {
      case TRUE -> true;
      case FALSE -> false;
      case OP -> op;
      case NOT_OP -> !op;
    };
  }
}
