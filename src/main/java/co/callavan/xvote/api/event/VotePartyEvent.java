package co.callavan.xvote.api.event;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on the server thread when a vote party starts, before anyone is rewarded. Cancellable.
 */
public final class VotePartyEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Player> winners;
    private boolean cancelled;

    public VotePartyEvent(List<Player> winners) {
        // The list is kept as given, so a listener's changes decide who is rewarded.
        this.winners = winners;
    }

    /** The players about to be rewarded. */
    public List<Player> getWinners() {
        return winners;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
