// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {

  /** A registered permission follows its default; an unknown one is for operators only. */
  boolean hasPermission(String name);

  boolean isOp();
}
