// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;

/** A profile with no network behind it: completing it finds nobody new. */
record Profile(UUID id, String name) implements PlayerProfile {

  @Override
  public UUID getId() {
    return this.id;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public boolean complete(final boolean textures) {
    return this.id != null && this.name != null;
  }
}
