package co.callavan.xvote.api;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * Vote totals for one player.
 *
 * @param player     the voter
 * @param name       the voter's name
 * @param total      votes all time
 * @param today      votes today
 * @param week       votes this week
 * @param month      votes this month
 * @param streak     the current streak
 * @param bestStreak the longest streak
 * @param lastVotes  when each site last counted, keyed by site
 */
public record VoterStats(
        UUID player,
        String name,
        int total,
        int today,
        int week,
        int month,
        int streak,
        int bestStreak,
        Map<String, Instant> lastVotes
) {

    /**
     * The count for one period. {@link Period#ALL} is {@link #total()}.
     */
    public int votes(Period period) {
        // The switch has no default, so adding a constant to Period stops this compiling until it
        // gets a case here.
        return switch (period) {
            case DAY -> today;
            case WEEK -> week;
            case MONTH -> month;
            case ALL -> total;
        };
    }
}
