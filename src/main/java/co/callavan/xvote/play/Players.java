package co.callavan.xvote.play;

import co.callavan.xvote.XVote;
import co.callavan.xvote.config.XVConfig;
import co.callavan.xvote.core.ListenerModule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Who is online, and telling the votes when they arrive or leave. */
public final class Players extends ListenerModule {
  private final XVote xvote;
  /** Players online now, by id. */
  private final Map<UUID, Player> online = new ConcurrentHashMap<>();

  public Players(final XVote xvote) {
    super(xvote);
    this.xvote = xvote;
  }

  /** The online player, or null if they have gone. */
  public Player get(final UUID id) {
    return online.get(id);
  }

  @Override
  public void enable() {
    super.enable();
    // Players already online when this starts, as after a reload, get no join event.
    for (final Player player : Bukkit.getOnlinePlayers()) {
      // Passing false means players who were already online get no join reminder.
      joined(player, false);
    }
  }

  @Override
  public void disable() {
    super.disable();
    // Every player still tracked gets the same quit call as a player who leaves.
    for (final Player player : online.values()) {
      xvote.votes().quit(player.getUniqueId(), player.getName());
    }
    online.clear();
  }

  /**
   * MONITOR runs after the other handlers of the join event.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(final PlayerJoinEvent event) {
    joined(event.getPlayer(), true);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(final PlayerQuitEvent event) {
    final Player player = event.getPlayer();
    // The two-argument remove drops the entry only if it is still this Player object, so a newer
    // join under the same id is kept.
    online.remove(player.getUniqueId(), player);
    xvote.votes().quit(player.getUniqueId(), player.getName());
  }

  /** Note them online, tell the votes, and maybe schedule a reminder. */
  private void joined(final Player player, final boolean remind) {
    // The map is filled before the votes are told, so a lookup made during that call finds the
    // player.
    online.put(player.getUniqueId(), player);
    xvote.votes().joined(player.getUniqueId(), player.getName());

    final XVConfig.Reminders reminders = xvote.config().reminders();
    if (remind && reminders.onJoin()) {
      // The configured delay in ticks, at least one.
      final long delay = Math.max(1L, reminders.joinDelaySeconds() * 20L);
      // The delay is at least one tick, and 0 or negative seconds give 1 tick. A null retired
      // callback means nothing runs if the player is gone first.
      player
          .getScheduler()
          .runDelayed(
              plugin, task -> xvote.remind(player), null, delay);
    }
  }
}
