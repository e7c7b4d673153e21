// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.permissions;

/** A named permission with its default. */
public class Permission {

  /** The default of a permission nobody registered. */
  public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

  private final String name;
  private final PermissionDefault defaultValue;

  public Permission(final String name, final PermissionDefault defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
  }

  public String getName() {
    return this.name;
  }

  public PermissionDefault getDefault() {
    return this.defaultValue;
  }
}
