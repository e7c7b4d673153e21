// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/** A plugin the server loaded. */
public interface Plugin {

  File getDataFolder();

  PluginDescriptionFile getDescription();

  PluginMeta getPluginMeta();

  Logger getLogger();

  String getName();

  Server getServer();

  boolean isEnabled();

  void onLoad();

  void onEnable();

  void onDisable();
}
