// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package io.papermc.paper.plugin.configuration;

/** What a plugin says about itself. */
public interface PluginMeta {

  String getName();

  String getVersion();
}
