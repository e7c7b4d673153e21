// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's id and name, either of which may be missing until completed. */
public interface PlayerProfile {

  UUID getId();

  String getName();

  /**
   * Fills in what is missing; true when the profile is then complete. The stand-in has no
   * network, so it finds nobody: only a profile that was complete already answers true.
   */
  boolean complete(boolean textures);
}
