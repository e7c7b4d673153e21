package co.callavan.xvote.core;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** A module that is a Bukkit listener: its handlers are registered while it is enabled. */
public abstract class ListenerModule implements Module, Listener {

  protected final Plugin plugin;

  protected ListenerModule(final Plugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void enable() {
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
  }

  @Override
  public void disable() {
    HandlerList.unregisterAll(this);
  }
}
