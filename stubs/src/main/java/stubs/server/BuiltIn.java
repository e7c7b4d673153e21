// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import org.bukkit.plugin.java.JavaPlugin;

/** A plugin that comes with the stand-in server (Vault, PlaceholderAPI): its enable and disable are given. */
final class BuiltIn extends JavaPlugin {

  private final Runnable enable;

  BuiltIn(final Runnable enable) {
    this.enable = enable;
  }

  @Override
  public void onEnable() {
    this.enable.run();
  }
}
