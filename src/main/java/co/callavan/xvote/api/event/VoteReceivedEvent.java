package co.callavan.xvote.api.event;

import co.callavan.xvote.api.VoteSource;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired off the server thread when a vote arrives, before it is counted. Cancellable: a cancelled
 * vote is dropped.
 */
public final class VoteReceivedEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String site;
    private final String username;
    private final String address;
    private final String timestamp;
    private final VoteSource source;
    private boolean cancelled;

    public VoteReceivedEvent(String site, String username, String address, String timestamp, VoteSource source) {
        // Fired off the server thread.
        super(true);
        this.site = site;
        this.username = username;
        this.address = address;
        this.timestamp = timestamp;
        this.source = source;
    }

    /** The service name the list sent. */
    public String getSite() {
        return site;
    }

    /** The name the vote is for, as the list sent it. */
    public String getUsername() {
        return username;
    }

    /** The voter's address, as the list sent it. */
    public String getAddress() {
        return address;
    }

    /** When the list says the vote was cast, as it sent it. */
    public String getTimestamp() {
        return timestamp;
    }

    /** How the vote arrived. */
    public VoteSource getSource() {
        return source;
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
