package co.callavan.xvote.api;

import java.util.UUID;

/**
 * One row of a leaderboard, as {@link XVoteApi#top(Period, int)} returns it.
 *
 * @param rank   the position
 * @param player who is on the board
 * @param name   the name to show
 * @param votes  how many they had in the period
 */
public record TopVoter(int rank, UUID player, String name, int votes) {
}
