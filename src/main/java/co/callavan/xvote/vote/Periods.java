package co.callavan.xvote.vote;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.function.Consumer;

/**
 * Day and week boundaries in the configured time zone.
 *
 * <p>Times are epoch milliseconds. Days, weeks, and months are read with their boundaries in a chosen
 * time zone - the week starting on a chosen weekday.
 */
public final class Periods {

    private final ZoneId zone;
    private final DayOfWeek weekStart;

    public Periods(ZoneId zone, DayOfWeek weekStart) {
        this.zone = zone;
        this.weekStart = weekStart;
    }

    /**
     * Reads a configured time zone, falling back to the server's own when the value is empty, isn't a
     * zone, or {@code server} is asked for.
     */
    public static ZoneId zone(String configured, Consumer<String> warn) {
        // "server" is matched ignoring case. Null, blank and "server" all give the server's zone
        // without a warning.
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("server")) {
            return ZoneId.systemDefault();
        }
        try {
            // Region names and fixed offsets such as +02:00 are both accepted.
            return ZoneId.of(configured.strip());
        } catch (DateTimeException e) {
            warn.accept("counting.time-zone (\"" + configured + "\") isn't a time zone, such as Europe/London;"
                + " using the server's.");
            return ZoneId.systemDefault();
        }
    }

    public ZoneId zone() {
        return zone;
    }

    /**
     * Whether two of these count days, weeks, and months by the same rule: the same zone and the same
     * first day of the week.
     */
    public boolean sameAs(Periods other) {
        return zone.equals(other.zone) && weekStart == other.weekStart;
    }

    /** The local day a time falls in, as an epoch day number. */
    public int day(long time) {
        return (int) date(time).toEpochDay();
    }

    public long dayStart(long time) {
        return start(date(time));
    }

    /** The start of the next local day, not 24 hours on: days of a different length must still follow one another. */
    public long dayEnd(long time) {
        // On a 23-hour daylight-saving day, dayEnd minus dayStart is 23 hours.
        return start(date(time).plusDays(1));
    }

    /** The chosen first day of the week, on or before the time's own day. */
    public long weekStart(long time) {
        // A time that falls on the start weekday gives that same day's start.
        return start(date(time).with(TemporalAdjusters.previousOrSame(weekStart)));
    }

    public long monthStart(long time) {
        return start(date(time).withDayOfMonth(1));
    }

    /** The day a vote is bucketed under. */
    public int dayKey(long time) {
        return day(time);
    }

    /** The chosen week a vote falls in, named by its first day as a day number. */
    public int weekKey(long time) {
        return (int) date(time).with(TemporalAdjusters.previousOrSame(weekStart)).toEpochDay();
    }

    /** The calendar month a vote falls in, as an index increasing through time. */
    public int monthKey(long time) {
        var date = date(time);
        // March 2024 gives 2024 * 12 + 2 = 24290. December 2024 gives 24299 and January 2025 gives
        // 24300, so months stay one apart across years.
        return date.getYear() * 12 + date.getMonthValue() - 1;
    }

    private LocalDate date(long time) {
        return Instant.ofEpochMilli(time).atZone(zone).toLocalDate();
    }

    private long start(LocalDate date) {
        // Where midnight is skipped by a clock change, this gives the first valid time of that
        // day.
        return date.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * The streak after a vote on {@code day}, given the last vote day and the streak then: unchanged on
     * the same or an earlier day, one more on the next day, otherwise started again at 1.
     */
    public static int nextStreak(int last, int streak, int day) {
        // A streak of 0 or less means no run yet, so any vote starts one.
        if (streak <= 0) return 1;
        // A vote dated the same day or earlier, for example one arriving out of order, leaves the
        // streak as it is.
        if (day <= last) return streak;
        // With last 100 and streak 4, day 101 gives 5 and day 103 gives 1.
        return day == last + 1 ? streak + 1 : 1;
    }
}
