package co.callavan.xvote.storage;

import co.callavan.xvote.core.db.Database;
import co.callavan.xvote.core.db.Dialect;
import co.callavan.xvote.vote.Facts;
import co.callavan.xvote.vote.IncomingVote;
import co.callavan.xvote.vote.Periods;
import co.callavan.xvote.vote.Voter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * xVote's own database work: writing and counting votes, reading voters, claiming
 * rewards, the party counter, held rewards and imports.
 */
public final class Ledger {

  private final Database database;

  public Ledger(Database database) {
    this.database = database;
  }

  /** The same statement, written in whatever dialect this server runs. */
  private String sql(String statement) {
    return database.sql(statement);
  }

  /** A lock on the rows a write is about to change, where the dialect offers one. */
  private String forUpdate() {
    // Only MySQL gets FOR UPDATE; on any other dialect the same select runs without a row lock.
    return database.dialect() == Dialect.MYSQL ? " FOR UPDATE" : "";
  }

  /** The fold two spellings of a name collapse to. */
  public static String key(String name) {
    // Locale.ROOT keeps the fold the same whatever the server's locale is; "Steve" and "STEVE"
    // both give "steve".
    return name.toLowerCase(Locale.ROOT);
  }

  // ── Counting ───────────────────────────────────────────────────────────────

  /**
   * Whether {@code vote} repeats one already stored for the same player or name and site:
   * inside the repeat window, or within a day with the same list time. {@code window} is in
   * milliseconds; {@code name} comes already folded by {@link #key}, as name_key holds it.
   */
  public boolean isRepeat(Connection con, UUID id, String name, IncomingVote vote, long window)
      throws SQLException {
    // A negative window counts as no window at all.
    long windowStart = vote.receivedAt() - Math.max(window, 0);
    // One day back: 24 × 60 × 60 × 1000 = 86,400,000 ms.
    long dayAgo = vote.receivedAt() - 24L * 60 * 60 * 1000;
    // A vote with no player is compared by name_key only against other rows that have no player,
    // and the site is compared without case.
    try (PreparedStatement select = con.prepareStatement(sql(
        "SELECT COUNT(*) FROM {p}votes WHERE "
            + (id != null ? "uuid = ?" : "name_key = ? AND uuid IS NULL")
            + " AND LOWER(site) = LOWER(?)"
            + " AND (at > ? OR (at > ? AND list_time = ? AND list_time <> ''))"))) {
      select.setString(1, id != null ? id.toString() : name);
      select.setString(2, vote.site());
      // With no window, Long.MAX_VALUE makes at > ? never true, so only the same list time within
      // a day can mark a repeat. An empty list time never matches.
      select.setLong(3, window > 0 ? windowStart : Long.MAX_VALUE);
      select.setLong(4, dayAgo);
      select.setString(5, vote.timestamp());
      try (ResultSet rows = select.executeQuery()) {
        return rows.next() && rows.getLong(1) > 0;
      }
    }
  }

  /**
   * Writes {@code vote}, with {@code id} or without a player. A non-null {@code claim} marks
   * it paid at the moment it was received. Returns the id the database gave the row, for
   * {@link #count} to find it again.
   */
  public long insert(Connection con, IncomingVote vote, UUID id, String name, String claim)
      throws SQLException {
    try (PreparedStatement insert = con.prepareStatement(
        sql("INSERT INTO {p}votes (uuid, name, name_key, site, address, list_time,"
            + " source, at, claim, paid_at)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"), Statement.RETURN_GENERATED_KEYS)) {
      insert.setString(1, id == null ? null : id.toString());
      insert.setString(2, name);
      insert.setString(3, key(name));
      insert.setString(4, vote.site());
      // The address is always stored empty, the same as schema step 2 leaves every row.
      insert.setString(5, "");
      insert.setString(6, vote.timestamp());
      insert.setString(7, vote.source().name());
      insert.setLong(8, vote.receivedAt());
      insert.setString(9, claim);
      if (claim == null) {
        insert.setNull(10, Types.BIGINT);
      } else {
        insert.setLong(10, vote.receivedAt());  // Claimed the instant it arrived.
      }
      insert.executeUpdate();
      try (ResultSet keys = insert.getGeneratedKeys()) {
        if (!keys.next()) {
          throw new SQLException("The database didn't say which id the vote got.");
        }
        return keys.getLong(1);
      }
    }
  }

  /**
   * Counts a vote already written: the voter's total and streak move, the day is tested for
   * an earlier counted vote, and the row takes its number and streak. The player's row is
   * locked while the streak is worked out from what stood before.
   */
  public Facts count(Connection con, long id, UUID player, String name, String site, long at,
      Periods periods) throws SQLException {
    int total = 0;
    int streak = 0;
    int best = 0;
    // Only read when known is true; the !known test below short-circuits first for a new voter.
    int lastDay = Integer.MIN_VALUE;
    long lastVote = 0;
    boolean known = false;
    // Locking the voter row on MySQL keeps two counts for one player from both reading the same
    // total and streak.
    try (PreparedStatement select = con.prepareStatement(sql(
        "SELECT total, streak, best_streak, last_day, last_vote"
            + " FROM {p}voters WHERE uuid = ?" + forUpdate()))) {
      select.setString(1, player.toString());
      try (ResultSet rows = select.executeQuery()) {
        if (rows.next()) {
          known = true;
          total = rows.getInt(1);
          streak = rows.getInt(2);
          best = rows.getInt(3);
          lastDay = rows.getInt(4);
          lastVote = rows.getLong(5);
        }
      }
    }

    // A later day always opens; the same day as the last counted never does; an earlier day
    // opens only if no other counted vote falls on it.
    int day = periods.day(at);
    boolean firstToday;
    if (!known || day > lastDay) {
      firstToday = true;
    } else if (day == lastDay) {
      firstToday = false;
    } else {
      firstToday = !countedOn(con, player, id, periods.dayStart(at), periods.dayEnd(at));
    }

    total++;
    // A new voter starts at a streak of 1.
    streak = known ? Periods.nextStreak(lastDay, streak, day) : 1;
    best = Math.max(best, streak);

    if (known) {
      try (PreparedStatement update = con.prepareStatement(sql(
          "UPDATE {p}voters SET name = ?, total = ?, streak = ?, best_streak = ?,"
              + " last_day = ?, last_vote = ? WHERE uuid = ?"))) {
        update.setString(1, name);
        update.setInt(2, total);
        update.setInt(3, streak);
        update.setInt(4, best);
        // A vote counted late, stamped before the last one, never moves last_day or last_vote
        // backwards.
        update.setInt(5, Math.max(lastDay, day));
        update.setLong(6, Math.max(lastVote, at));
        update.setString(7, player.toString());
        update.executeUpdate();
      }
    } else {
      try (PreparedStatement insert = con.prepareStatement(sql(
          "INSERT INTO {p}voters (uuid, name, total, streak, best_streak, last_day, last_vote)"
              + " VALUES (?, ?, ?, ?, ?, ?, ?)"))) {
        insert.setString(1, player.toString());
        insert.setString(2, name);
        insert.setInt(3, total);
        insert.setInt(4, streak);
        insert.setInt(5, best);
        insert.setInt(6, day);
        insert.setLong(7, at);
        insert.executeUpdate();
      }
    }

    // Setting number marks the row counted: countedOn, claimUnpaid, claim and load all skip rows
    // where it is NULL. It is the voter's total after this vote, so a voter at 4 gives this row 5.
    try (PreparedStatement update = con.prepareStatement(sql(
        "UPDATE {p}votes SET uuid = ?, number = ?, streak = ?, first_today = ? WHERE id = ?"))) {
      update.setString(1, player.toString());
      update.setInt(2, total);
      update.setInt(3, streak);
      update.setInt(4, firstToday ? 1 : 0);
      update.setLong(5, id);
      update.executeUpdate();
    }
    return new Facts(id, player, name, site, total, streak, firstToday, at);
  }

  /**
   * A vote of {@code player} counted inside the span and not {@code self}: the check
   * {@link #count} makes when a vote arrives stamped before the last day it counted.
   */
  private boolean countedOn(Connection con, UUID player, long self, long from, long to)
      throws SQLException {
    // Half-open span, from inclusive and to exclusive. The vote's own id is left out so it can
    // never count against itself.
    try (PreparedStatement select = con.prepareStatement(sql(
        "SELECT COUNT(*) FROM {p}votes WHERE uuid = ? AND at >= ? AND at < ?"
            + " AND number IS NOT NULL AND id <> ?"))) {
      select.setString(1, player.toString());
      select.setLong(2, from);
      select.setLong(3, to);
      select.setLong(4, self);
      try (ResultSet rows = select.executeQuery()) {
        return rows.next() && rows.getLong(1) > 0;
      }
    }
  }

  /**
   * Gives {@code player} the votes without a player stored under one of {@code keys}, and
   * counts each one taken at the moment it was cast. Returns how many were counted.
   */
  public int match(Connection con, UUID player, String name, Collection<String> keys,
      Periods periods) throws SQLException {
    List<long[]> rows = new ArrayList<>();     // id, at
    List<String> sites = new ArrayList<>();
    // The oldest unmatched rows come first, at most MATCH_LIMIT of them, and the rest wait for
    // another call. Every row is read and the result set closed before any write runs on the same
    // connection.
    try (PreparedStatement select = con.prepareStatement(sql(
        "SELECT id, at, site FROM {p}votes WHERE uuid IS NULL AND name_key IN ("
            + String.join(", ", Collections.nCopies(keys.size(), "?"))
            + ") ORDER BY id LIMIT " + MATCH_LIMIT))) {
      int i = 1;
      for (String entry : keys) {
        select.setString(i++, entry);
      }
      try (ResultSet found = select.executeQuery()) {
        while (found.next()) {
          rows.add(new long[] {found.getLong(1), found.getLong(2)});
          sites.add(found.getString(3));
        }
      }
    }

    int delivered = 0;
    for (int index = 0; index < rows.size(); index++) {
      long id = rows.get(index)[0];
      int claimed;
      try (PreparedStatement update = con.prepareStatement(sql(
          "UPDATE {p}votes SET uuid = ? WHERE id = ? AND uuid IS NULL"))) {
        update.setString(1, player.toString());
        update.setLong(2, id);
        claimed = update.executeUpdate();
      }
      if (claimed == 0) {
        continue;
      }

      // The vote is counted at its own cast time, so the day and streak follow when it was cast,
      // not when it was matched.
      count(con, id, player, name, sites.get(index), rows.get(index)[1], periods);
      delivered++;
    }
    return delivered;
  }

  /** The most unmatched votes one call of {@link #match} takes. */
  static final int MATCH_LIMIT = 500;

  // ── Rewards ────────────────────────────────────────────────────────────────

  /**
   * Marks every counted, unclaimed vote of this player with {@code claim} and returns them,
   * or an empty list when there were none.
   */
  public List<Facts> claimUnpaid(Connection con, UUID player, String claim, long paidAt)
      throws SQLException {
    // Only counted rows can be claimed; a row still waiting for count keeps its claim NULL.
    try (PreparedStatement update = con.prepareStatement(sql(
        "UPDATE {p}votes SET claim = ?, paid_at = ?"
            + " WHERE uuid = ? AND claim IS NULL AND number IS NOT NULL"))) {
      update.setString(1, claim);
      update.setLong(2, paidAt);
      update.setString(3, player.toString());
      if (update.executeUpdate() == 0) {
        return List.of();
      }
    }
    List<Facts> votes = new ArrayList<>();
    // Rows are found again by claim alone, so claim must be a value no earlier call used, or rows
    // marked before come back too. Every row is reported under player, not its stored uuid.
    try (PreparedStatement select = con.prepareStatement(sql(
        "SELECT id, name, site, number, streak, first_today, at FROM {p}votes"
            + " WHERE claim = ? ORDER BY id"))) {
      select.setString(1, claim);
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          votes.add(new Facts(rows.getLong(1), player, rows.getString(2), rows.getString(3),
              rows.getInt(4), rows.getInt(5), rows.getInt(6) == 1, rows.getLong(7)));
        }
      }
    }
    return votes;
  }

  /**
   * Takes one vote's reward for {@code claim}, once. Refuses a vote still waiting to be
   * counted, like {@link #claimUnpaid}.
   *
   * @return true if this call took the claim, false when it was already taken
   */
  public boolean claim(Connection con, long id, String claim, long paidAt) throws SQLException {
    try (PreparedStatement update = con.prepareStatement(sql(
        "UPDATE {p}votes SET claim = ?, paid_at = ? WHERE id = ? AND claim IS NULL"
            + " AND number IS NOT NULL"))) {
      update.setString(1, claim);
      update.setLong(2, paidAt);
      update.setLong(3, id);
      // False when the row is missing, already claimed or not yet counted.
      return update.executeUpdate() == 1;
    }
  }

  /**
   * Gives back a vote that couldn't be paid: the claim and {@code paid_at} are cleared, but
   * only while the claim is still {@code claim}.
   */
  public void unclaim(Connection con, long id, String claim) throws SQLException {
    try (PreparedStatement update = con.prepareStatement(sql(
        "UPDATE {p}votes SET claim = NULL, paid_at = NULL WHERE id = ? AND claim = ?"))) {
      update.setLong(1, id);
      update.setString(2, claim);
      update.executeUpdate();
    }
  }

  /** One vote, read back from the ledger. */
  public record Row(long id, UUID player, String name, String site, Integer number,
                    Integer streak, boolean firstToday, long at, String claim) {
  }

  /** The vote with this id, or null when there is no such row. */
  public Row read(Connection con, long id) throws SQLException {
    try (PreparedStatement select = con.prepareStatement(sql(
        "SELECT uuid, name, site, number, streak, first_today, at, claim"
            + " FROM {p}votes WHERE id = ?"))) {
      select.setLong(1, id);
      try (ResultSet rows = select.executeQuery()) {
        if (!rows.next()) {
          return null;
        }
        String uuid = rows.getString(1);
        // getInt gives 0 for SQL NULL, so wasNull tells an uncounted vote (a null number) from a
        // real value.
        int number = rows.getInt(4);
        Integer counted = rows.wasNull() ? null : number;
        int days = rows.getInt(5);
        Integer streak = rows.wasNull() ? null : days;
        return new Row(id, uuid == null ? null : UUID.fromString(uuid), rows.getString(2),
            rows.getString(3), counted, streak, rows.getInt(6) == 1, rows.getLong(7),
            rows.getString(8));
      }
    }
  }

  // ── Reading ────────────────────────────────────────────────────────────────

  /** The voter's slice of {@link #loadAll}, or null when they have no row. */
  public Voter voter(Connection con, UUID player, Periods periods, long now, long siteWindow)
      throws SQLException {
    return load(con, periods, now, siteWindow, player).get(player);
  }

  /** Stores the voter's current name when it differs from the one kept. */
  public void rename(Connection con, UUID player, String name) throws SQLException {
    try (PreparedStatement update = con.prepareStatement(
        sql("UPDATE {p}voters SET name = ? WHERE uuid = ? AND name <> ?"))) {
      update.setString(1, name);
      update.setString(2, player.toString());
      update.setString(3, name);
      update.executeUpdate();
    }
  }

  /**
   * Every voter, with their day, week and month counts taken from the counted votes and the
   * last vote on each site inside {@code siteWindow}.
   */
  public Map<UUID, Voter> loadAll(Connection con, Periods periods, long now, long siteWindow)
      throws SQLException {
    return load(con, periods, now, siteWindow, null);
  }

  private Map<UUID, Voter> load(Connection con, Periods periods, long now, long siteWindow,
      UUID only) throws SQLException {
    String voterFilter = only == null ? "" : " WHERE uuid = ?";
    String voteFilter = only == null ? "" : " AND uuid = ?";
    // Running totals, streak record and the period counts, filled in as the rows arrive.
    Map<UUID, long[]> folds = new HashMap<>();  // total, streak, best, last day, last vote, day, week, month
    Map<UUID, String> names = new HashMap<>();
    try (PreparedStatement select = con.prepareStatement(
        sql("SELECT uuid, name, total, streak, best_streak, last_day, last_vote"
            + " FROM {p}voters" + voterFilter))) {
      if (only != null) {
        select.setString(1, only.toString());
      }
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          UUID id = UUID.fromString(rows.getString(1));
          names.put(id, rows.getString(2));
          // The day, week and month slots start at zero. The next query sets them only for voters
          // with counted votes in range.
          folds.put(id, new long[] {rows.getInt(3), rows.getInt(4), rows.getInt(5), rows.getInt(6),
              rows.getLong(7), 0, 0, 0});
        }
      }
    }

    long dayCutoff = periods.dayStart(now);
    long weekCutoff = periods.weekStart(now);
    long monthCutoff = periods.monthStart(now);
    // The filter takes the earlier of the week and month starts, so both sums see every row they
    // need; a week can begin in the previous month.
    long earliest = Math.min(weekCutoff, monthCutoff);
    try (PreparedStatement select = con.prepareStatement(
        sql("SELECT uuid, SUM(CASE WHEN at >= ? THEN 1 ELSE 0 END),"
            + " SUM(CASE WHEN at >= ? THEN 1 ELSE 0 END),"
            + " SUM(CASE WHEN at >= ? THEN 1 ELSE 0 END)"
            + " FROM {p}votes WHERE at >= ? AND uuid IS NOT NULL AND number IS NOT NULL"
            + voteFilter + " GROUP BY uuid"))) {
      select.setLong(1, dayCutoff);
      select.setLong(2, weekCutoff);
      select.setLong(3, monthCutoff);
      select.setLong(4, earliest);
      if (only != null) {
        select.setString(5, only.toString());
      }
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          long[] fold = folds.get(UUID.fromString(rows.getString(1)));
          // Votes of a player with no voters row are dropped here.
          if (fold != null) {
            fold[5] = rows.getLong(2);
            fold[6] = rows.getLong(3);
            fold[7] = rows.getLong(4);
          }
        }
      }
    }

    // When each voter last voted on each site, keyed by the folded site name.
    Map<UUID, Map<String, Long>> lastVoted = new HashMap<>();
    try (PreparedStatement select = con.prepareStatement(sql(
        "SELECT uuid, site, MAX(at) FROM {p}votes WHERE at >= ? AND uuid IS NOT NULL"
            + voteFilter + " GROUP BY uuid, site"))) {
      select.setLong(1, now - siteWindow);          // Only votes inside the site window.
      if (only != null) {
        select.setString(2, only.toString());
      }
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          // Two spellings of one site come back as separate groups; the fold merges them and keeps
          // the later time.
          lastVoted.computeIfAbsent(UUID.fromString(rows.getString(1)), id -> new HashMap<>())
              .merge(key(rows.getString(2)), rows.getLong(3), Math::max);
        }
      }
    }

    int today = periods.dayKey(now);
    int thisWeek = periods.weekKey(now);
    int thisMonth = periods.monthKey(now);
    // Sized at twice the entries, so the default load factor of 0.75 never forces a resize.
    Map<UUID, Voter> voters = new HashMap<>(folds.size() * 2);
    // Only players with a voters row appear. A player with no site entry gets an empty map.
    folds.forEach((player, f) -> voters.put(player, new Voter(player, names.get(player),
        (int) f[0], (int) f[1], (int) f[2], (int) f[3], f[4],
        today, (int) f[5], thisWeek, (int) f[6], thisMonth, (int) f[7],
        Map.copyOf(lastVoted.getOrDefault(player, Map.of())))));
    return voters;
  }

  // ── The party ──────────────────────────────────────────────────────────────

  /** The global counter: votes banked since the last party, and when the banking started. */
  public record PartyState(long votes, long since) {
  }

  /**
   * Reads the party counter; {@code locked} locks its rows for a write that follows in the
   * same transaction.
   */
  public PartyState party(Connection con, boolean locked) throws SQLException {
    long votes = 0;
    long since = 0;
    try (PreparedStatement select = con.prepareStatement(
            sql("SELECT name, value FROM {p}state WHERE name IN ('party_votes', 'party_since')"
                + (locked ? forUpdate() : "")));
         ResultSet rows = select.executeQuery()) {
      // A missing state row leaves its value at 0.
      while (rows.next()) {
        if (rows.getString(1).equals("party_votes")) {
          votes = rows.getLong(2);
        } else {
          since = rows.getLong(2);
        }
      }
    }
    return new PartyState(votes, since);
  }

  /** Writes the counter back in one batch. */
  public void party(Connection con, PartyState state) throws SQLException {
    // This only updates. Both rows are created by schema step 1, and a missing row is not
    // recreated.
    try (PreparedStatement update = con.prepareStatement(
        sql("UPDATE {p}state SET value = ? WHERE name = ?"))) {
      update.setLong(1, state.votes());
      update.setString(2, "party_votes");
      update.addBatch();
      update.setLong(1, state.since());
      update.setString(2, "party_since");
      update.addBatch();
      update.executeBatch();
    }
  }

  // ── Held rewards ───────────────────────────────────────────────────────────

  /** Keeps the stacks that couldn't be given, for a later try. */
  public void hold(Connection con, UUID player, List<byte[]> items, long created)
      throws SQLException {
    // Every stack in the list gets the same created time. An empty list runs an empty batch.
    try (PreparedStatement insert = con.prepareStatement(sql(
            "INSERT INTO {p}held (uuid, item, created) VALUES (?, ?, ?)"))) {
      for (byte[] item : items) {
        insert.setString(1, player.toString());
        insert.setBytes(2, item);
        insert.setLong(3, created);
        insert.addBatch();
      }
      insert.executeBatch();
    }
  }

  /**
   * Takes a player's held stacks and deletes them. The rows are locked where the dialect
   * allows, so a second reader waits and then finds nothing.
   */
  public List<byte[]> takeHeld(Connection con, UUID player) throws SQLException {
    List<byte[]> items = new ArrayList<>();
    List<Long> ids = new ArrayList<>();
    try (PreparedStatement select = con.prepareStatement(
        sql("SELECT id, item FROM {p}held WHERE uuid = ? ORDER BY id" + forUpdate()))) {
      select.setString(1, player.toString());
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          ids.add(rows.getLong(1));
          items.add(rows.getBytes(2));
        }
      }
    }
    // The delete goes by the ids that were read, so a stack held after the select survives for the
    // next take.
    try (PreparedStatement delete = con.prepareStatement(sql("DELETE FROM {p}held WHERE id = ?"))) {
      for (Long id : ids) {
        delete.setLong(1, id);
        delete.addBatch();
      }
      delete.executeBatch();
    }
    return items;
  }

  public int countHeld(Connection con, UUID player) throws SQLException {
    try (PreparedStatement select = con.prepareStatement(
        sql("SELECT COUNT(*) FROM {p}held WHERE uuid = ?"))) {
      select.setString(1, player.toString());
      try (ResultSet rows = select.executeQuery()) {
        return rows.next() ? rows.getInt(1) : 0;
      }
    }
  }

  // ── Imports ────────────────────────────────────────────────────────────────

  /** Where the last import of {@code source} left off, or 0 before the first. */
  public long imported(Connection con, String source) throws SQLException {
    try (PreparedStatement select = con.prepareStatement(
        sql("SELECT value FROM {p}state WHERE name = ?"))) {
      // This is the same key that addImported writes its mark under.
      select.setString(1, "import_" + source.toLowerCase(Locale.ROOT));
      try (ResultSet rows = select.executeQuery()) {
        return rows.next() ? rows.getLong(1) : 0;
      }
    }
  }

  /**
   * Adds imported totals to the voters, creating rows where none exist, and stores nextFrom as the
   * point where the next import of source begins. Returns the size of batch, since each entry
   * either updates or inserts a row.
   */
  public int addImported(Connection con, String source, List<Imports.Imported> batch,
                         Periods periods, long nextFrom) throws SQLException {
    int counted = 0;
    for (Imports.Imported imported : batch) {
      int updated;
      try (PreparedStatement update = con.prepareStatement(sql(
          "UPDATE {p}voters SET total = total + ?,"
              + " last_vote = CASE WHEN last_vote < ? THEN ? ELSE last_vote END WHERE uuid = ?"))) {
        update.setInt(1, imported.total());
        update.setLong(2, imported.lastVote());
        update.setLong(3, imported.lastVote());
        update.setString(4, imported.id().toString());
        updated = update.executeUpdate();
      }
      if (updated == 0) {
        try (PreparedStatement insert = con.prepareStatement(sql(
            "INSERT INTO {p}voters (uuid, name, total, streak, best_streak, last_day, last_vote)"
                + " VALUES (?, ?, ?, 0, 0, ?, ?)"))) {
          insert.setString(1, imported.id().toString());
          insert.setString(2, imported.name().isBlank() ? imported.id().toString().substring(0, 8)
              : imported.name());
          insert.setInt(3, imported.total());
          insert.setInt(4, imported.lastVote() > 0 ? periods.day(imported.lastVote()) : 0);
          insert.setLong(5, imported.lastVote());
          insert.executeUpdate();
        }
      }
      counted++;
    }
    // Stores where this import of the source left off.
    String mark = "import_" + source.toLowerCase(Locale.ROOT);
    // Update first, and insert when the row is absent, because the mark row only exists after the
    // first import of this source.
    try (PreparedStatement update = con.prepareStatement(sql("UPDATE {p}state SET value = ? WHERE name = ?"))) {
      update.setLong(1, nextFrom);
      update.setString(2, mark);
      if (update.executeUpdate() == 0) {
        try (PreparedStatement insert = con.prepareStatement(
            sql("INSERT INTO {p}state (name, value) VALUES (?, ?)"))) {
          insert.setString(1, mark);
          insert.setLong(2, nextFrom);
          insert.executeUpdate();
        }
      }
    }
    return counted;
  }

  // ── Grace ──────────────────────────────────────────────────────────────────

  /** Drops the votes without a player that are older than {@code before}; returns how many. */
  public int forgetUnknown(Connection con, long before) throws SQLException {
    try (PreparedStatement delete = con.prepareStatement(
        sql("DELETE FROM {p}votes WHERE uuid IS NULL AND at < ?"))) {
      delete.setLong(1, before);
      return delete.executeUpdate();
    }
  }

  // ── Queues ─────────────────────────────────────────────────────────────────

  /** Votes of known players still unclaimed, and votes without a player. */
  public long[] waiting(Connection con) throws SQLException {
    long unclaimed;
    long nameless;
    try (Statement select = con.createStatement()) {
      try (ResultSet rows = select.executeQuery(sql(
          "SELECT COUNT(*) FROM {p}votes WHERE claim IS NULL AND uuid IS NOT NULL"))) {
        unclaimed = rows.next() ? rows.getLong(1) : 0;
      }
      try (ResultSet rows = select.executeQuery(
          sql("SELECT COUNT(*) FROM {p}votes WHERE uuid IS NULL"))) {
        nameless = rows.next() ? rows.getLong(1) : 0;
      }
    }
    return new long[] {unclaimed, nameless};
  }

  /** One recent vote: who and where, its source, and whether it was paid and matched. */
  public record Recent(String name, String site, String source, long at, boolean paid,
                       boolean matched) {
  }

  /**
   * Newest first. limit is an int, so it enters the SQL text as a plain number. paid means a claim
   * is set, and matched means a player is set.
   */
  public List<Recent> recent(Connection con, int limit) throws SQLException {
    List<Recent> found = new ArrayList<>();
    try (Statement select = con.createStatement();
         ResultSet rows = select.executeQuery(sql(
             "SELECT name, site, source, at, claim, uuid FROM {p}votes"
                 + " ORDER BY id DESC LIMIT " + limit))) {
      while (rows.next()) {
        found.add(new Recent(rows.getString(1), rows.getString(2), rows.getString(3),
            rows.getLong(4), rows.getString(5) != null, rows.getString(6) != null));
      }
    }
    return found;
  }

}
