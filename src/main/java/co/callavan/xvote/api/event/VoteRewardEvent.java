/*
 * Carries a player, the site name and the reward list to listeners before the rewards are given,
 * and lets a listener set the event as cancelled. The list is stored as passed in, not copied.
 */
package co.callavan.xvote.api.event;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a player's vote rewards are given. Cancellable.
 */
public final class VoteRewardEvent extends PlayerEvent implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so it and getHandlers must return
     * this same single instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String site;
    private final List<String> rewards;
    private boolean cancelled;

    public VoteRewardEvent(Player player, String site, List<String> rewards) {
        super(player);
        this.site = site;
        this.rewards = rewards;
    }

    /** The site the vote came from. */
    public String getSite() {
        return site;
    }

    /** The rewards about to be given. */
    public List<String> getRewards() {
        return rewards;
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
