package co.callavan.xvote.vote;

import co.callavan.xvote.api.Period;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every voter xVote has counted a vote for, held in memory by id and by lower-case name.
 *
 * <p>The boards for each period are cached and only rebuilt when a voter has changed or a new day,
 * week, or month has started.
 */
public final class Voters {

    /**
     * One row of a board: a place, the voter, and their vote count.
     */
    public record Ranked(int rank, Voter voter, int votes) {
    }

    /**
     * One board, remembered with the period key and version it was built for, so that it is rebuilt
     * only when either of them changes.
     */
    private record Board(int periodKey, long version, List<Ranked> ranked) {
    }

    private final Map<UUID, Voter> byId = new ConcurrentHashMap<>();
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    private final Map<Period, Board> boards = new ConcurrentHashMap<>();
    private final AtomicLong version = new AtomicLong();
    /**
     * Volatile so top always reads the latest Periods once it has been swapped.
     */
    private volatile Periods periods;

    public Voters(Periods periods) {
        this.periods = periods;
    }

    public Periods periods() {
        return periods;
    }

    public void periods(Periods periods) {
        this.periods = periods;
        // Bumping the version rebuilds every board, even where the keys are the same under the new
        // rule.
        version.incrementAndGet();
    }

    public void putAll(Map<UUID, Voter> voters) {
        voters.values().forEach(this::put);
    }

    public void put(Voter voter) {
        var previous = byId.put(voter.id(), voter);
        // An equal record means nothing changed. Skipping the bump keeps the cached boards.
        if (voter.equals(previous)) return;

        if (previous != null && !previous.name().equalsIgnoreCase(voter.name())) {
            // Removes the old name only while it still leads to this voter.
            byName.remove(previous.name().toLowerCase(Locale.ROOT), voter.id());
        }
        // Names are case-insensitive, and the latest voter put under a name takes it.
        byName.put(voter.name().toLowerCase(Locale.ROOT), voter.id());
        version.incrementAndGet();
    }

    /**
     * A player has joined under a name. If the name still leads to a different voter, that link is
     * dropped, so {@link #byName} no longer finds the account that had the name before.
     */
    public void joinedAs(UUID id, String name) {
        var key = name.toLowerCase(Locale.ROOT);
        var holder = byName.get(key);
        // Two-argument remove, so a holder that changed since the get is left alone.
        if (holder != null && !holder.equals(id)) byName.remove(key, holder);
    }

    /** A counter that rises with every change, used to tell when a board is out of date. */
    long version() {
        return version.get();
    }

    public Voter get(UUID id) {
        return byId.get(id);
    }

    public UUID byName(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    public int size() {
        return byId.size();
    }

    /** A voter's votes in a period, as of {@code now}. */
    public int votes(Voter voter, Period period, long now) {
        return switch (period) {
            case DAY -> voter.today(periods, now);
            case WEEK -> voter.week(periods, now);
            case MONTH -> voter.month(periods, now);
            case ALL -> voter.total();
        };
    }

    /**
     * A board, sorted: most votes first, then whoever last voted earlier, then name. It's built when
     * asked for and reused until a voter changes or the period rolls over.
     */
    public List<Ranked> top(Period period, long now) {
        // Read before periods and the scan. If periods or a voter changes mid-build, the board is
        // stored under the older stamp and rebuilt on the next call.
        var stamp = version.get();
        // A local copy keeps every key in this build on the same rule, even if periods is swapped
        // meanwhile.
        var periods = this.periods;
        var bucket = switch (period) {
            case DAY -> periods.dayKey(now);
            case WEEK -> periods.weekKey(now);
            case MONTH -> periods.monthKey(now);
            // ALL has one constant key, so only a version change rebuilds it.
            case ALL -> 0;
        };
        var board = boards.get(period);
        if (board != null && board.periodKey() == bucket && board.version() == stamp) return board.ranked();

        var ranked = new ArrayList<Ranked>();
        for (var voter : byId.values()) {
            var votes = votes(voter, period, now);
            // Voters with no votes in the period are left off the board.
            if (votes > 0) ranked.add(new Ranked(0, voter, votes));
        }
        // Ties go to whoever's last vote came earlier, then to the name, ignoring case.
        ranked.sort(Comparator
            .comparingInt(Ranked::votes).reversed()
            .thenComparingLong((Ranked ranking) -> ranking.voter().lastVote())
            .thenComparing((Ranked ranking) -> ranking.voter().name(), String.CASE_INSENSITIVE_ORDER));

        // Numbered once, and kept against the version it was sorted from.
        var numbered = new ArrayList<Ranked>(ranked.size());
        for (var index = 0; index < ranked.size(); index++) {
            numbered.add(new Ranked(index + 1, ranked.get(index).voter(), ranked.get(index).votes()));
        }
        // Callers share this cached list, so it is handed out unmodifiable.
        var result = List.copyOf(numbered);
        // Two builds at once may both store a board. The last one stored wins, and each is correct
        // for its own stamp.
        boards.put(period, new Board(bucket, stamp, result));
        return result;
    }
}
