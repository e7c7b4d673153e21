// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin's main class extends this. */
public abstract class JavaPlugin implements Plugin {

  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private Logger logger;
  private boolean enabled;

  protected JavaPlugin() {}

  /**
   * Stand-in only: the server gives the plugin its server, plugin.yml and data folder before
   * {@link #onLoad()}; the real one takes them from its class loader.
   */
  public final void init(final Server server, final PluginDescriptionFile description, final File dataFolder) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.logger = new PluginLogger(description.getName(), server.getLogger());
  }

  @Override
  public final File getDataFolder() {
    return this.dataFolder;
  }

  @Override
  public final PluginDescriptionFile getDescription() {
    return this.description;
  }

  @Override
  public final PluginMeta getPluginMeta() {
    return this.description;
  }

  @Override
  public Logger getLogger() {
    return this.logger;
  }

  @Override
  public final String getName() {
    return this.description.getName();
  }

  @Override
  public final Server getServer() {
    return this.server;
  }

  @Override
  public final boolean isEnabled() {
    return this.enabled;
  }

  /** Stand-in only (protected in the real one): enables or disables, calling onEnable/onDisable. */
  public final void setEnabled(final boolean enabled) {
    if (this.enabled == enabled) return;
    this.enabled = enabled;
    if (enabled) {
      this.onEnable();
    } else {
      this.onDisable();
    }
  }

  @Override
  public void onLoad() {}

  @Override
  public void onEnable() {}

  @Override
  public void onDisable() {}

  @Override
  public String toString() {
    return this.description.getFullName();
  }

  /** Puts {@code [name] } before each line and hands it to the server's logger. */
  private static final class PluginLogger extends Logger {

    private final String prefix;

    PluginLogger(final String name, final Logger server) {
      super(name, null);
      this.prefix = "[" + name + "] ";
      this.setParent(server);
      this.setLevel(Level.ALL);
    }

    @Override
    public void log(final LogRecord record) {
      record.setMessage(this.prefix + record.getMessage());
      super.log(record);
    }
  }
}
