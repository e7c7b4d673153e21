package co.callavan.xvote.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The public hook other plugins use to read xVote's data.
 *
 * <pre>{@code
 * XVoteApi api = XVoteApi.get();
 *
 * VoterStats stats = api.stats(player.getUniqueId());
 *
 * // A leaderboard
 * List<TopVoter> top = api.top(Period.MONTH, 10);
 * }</pre>
 */
public interface XVoteApi {

    /**
     * The running xVote instance.
     *
     * @throws IllegalStateException if xVote isn't registered as a service
     */
    static XVoteApi get() {
        // Looks up the provider xVote registered with the Bukkit services manager. The result is
        // null when none is registered, for example when xVote isn't installed or not yet enabled.
        XVoteApi api = Bukkit.getServicesManager().load(XVoteApi.class);
        // Throws with a hint at the likely cause instead of handing callers a null they would trip
        // over later.
        if (api == null) {
            throw new IllegalStateException(
                    "xVote isn't enabled. Add it to your plugin's depend or softdepend, "
                            + "and check it's installed.");
        }
        return api;
    }

    /**
     * A player's totals at this moment.
     *
     * @param player the player
     * @return their totals
     */
    VoterStats stats(UUID player);

    /**
     * The leaderboard for one period.
     *
     * @param period the window to rank over
     * @param limit  how many players, at most
     * @return the board
     */
    List<TopVoter> top(Period period, int limit);

    /**
     * Where the vote party stands.
     *
     * @return the progress
     */
    PartyProgress party();

    /**
     * Registers a custom reward type.
     *
     * @param plugin     the plugin providing the type
     * @param type       the type's name
     * @param rewardType what to do with each reward of this type
     */
    void registerRewardType(Plugin plugin, String type, RewardType rewardType);

    /**
     * Hands one vote to xVote, as if a list had sent it.
     *
     * @param service  the service name the vote is from
     * @param username the voter's name
     * @param address  where the vote came from
     * @return what happened
     */
    CompletableFuture<VoteResult> submitVote(String service, String username, String address);
}
