package co.callavan.xvote.vote;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A player xVote has counted votes for, with their running counts.
 *
 * <p>The day, week, and month counts hold for the bucket named by their key; read them through
 * {@link #today}, {@link #week(Periods, long)}, and {@link #month(Periods, long)}, which give 0 once that
 * bucket has passed.
 */
public record Voter(
    UUID id, String name, int total,
    int streak, int bestStreak, int lastDay, long lastVote,
    int dayKey, int day, int weekKey, int week, int monthKey, int month,
    Map<String, Long> lastBySite
) {

    /** Votes cast today, or 0 when the count held is for a different day. */
    public int today(Periods periods, long now) {
        // A count kept for a past day reads as 0 without rewriting the record.
        return periods.dayKey(now) == dayKey ? day : 0;
    }

    /** Votes cast this week, or 0. */
    public int week(Periods periods, long now) {
        return periods.weekKey(now) == weekKey ? week : 0;
    }

    /** Votes cast this month, or 0. */
    public int month(Periods periods, long now) {
        return periods.monthKey(now) == monthKey ? month : 0;
    }

    /**
     * The run of consecutive days they've voted on, as of now - or 0 when they've missed a day since,
     * and it's broken.
     */
    public int streakNow(Periods periods, long now) {
        // A vote today or yesterday keeps the streak: lastDay 100 holds on day 101 and gives 0 on
        // day 102.
        return periods.day(now) - lastDay <= 1 ? streak : 0;
    }

    /** When they last voted on this site, in milliseconds, or 0 for never. */
    public long lastOn(String site) {
        // Sites are looked up in lower case, so the map's keys must be lower case to match.
        return lastBySite.getOrDefault(site.toLowerCase(Locale.ROOT), 0L);
    }
}
