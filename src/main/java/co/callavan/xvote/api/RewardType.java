package co.callavan.xvote.api;

import org.bukkit.entity.Player;

/**
 * A reward kind registered by another plugin through
 * {@link XVoteApi#registerRewardType(org.bukkit.plugin.Plugin, String, RewardType)}.
 */
@FunctionalInterface
public interface RewardType {

    /**
     * Delivers one reward line to a player.
     *
     * @param player the player
     * @param value  the reward line
     */
    void give(Player player, String value);
}
