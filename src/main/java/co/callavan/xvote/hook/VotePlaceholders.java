package co.callavan.xvote.hook;

import co.callavan.xvote.XVote;
import co.callavan.xvote.api.Period;
import co.callavan.xvote.config.XVConfig;
import co.callavan.xvote.vote.Periods;
import co.callavan.xvote.vote.Voter;
import co.callavan.xvote.vote.Voters;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * The {@code %xvote_...%} placeholders for PlaceholderAPI.
 *
 * <pre>{@code
 * xvote_party_votes            how much of the goal is in
 * xvote_party_needed           the goal, or 0 if there isn't one
 * xvote_party_left             what's left to get there, never negative
 * xvote_total / _today / _week / _month / _streak / _best_streak
 * xvote_available              services off cooldown right now
 * xvote_top_<period>_<n>_name  the nth name on the top list
 * xvote_top_<period>_<n>_votes the vote count to match it
 * }</pre>
 *
 * <p>{@code <period>} is {@code day} (or {@code today}), {@code week},
 * {@code month}, or {@code all}.
 */
public final class VotePlaceholders extends PlaceholderExpansion {

  private final XVote plugin;

  public VotePlaceholders(final XVote plugin) {
    this.plugin = plugin;
  }

  @Override
  public String getIdentifier() {
    return "xvote";
  }

  @Override
  public String getAuthor() {
    return "Lumen Works";
  }

  @Override
  public String getVersion() {
    return plugin.getPluginMeta().getVersion();
  }

  /** Keeps the expansion registered across PlaceholderAPI reloads. */
  @Override
  public boolean persist() {
    return true;
  }

  /**
   * An unknown name gives null. A name that needs a player gives empty text when there is none.
   */
  @Override
  public String onRequest(final OfflinePlayer player, final String raw) {
    // Match regardless of case.
    final String name = raw.toLowerCase(Locale.ROOT);
    // One clock reading is used for every count in this request, so day, week and month all agree.
    final long now = System.currentTimeMillis();

    // Tops need no player.
    if (name.startsWith("top_")) {
      return top(name, now);
    }

    // The party values are server-wide, so they are answered before the player check.
    final XVConfig.Party party = plugin.config().party();

    switch (name) {
      case "party_votes":
        return Long.toString(plugin.votes().party().votes());
      case "party_needed":
        return party.enabled() ? Integer.toString(party.votes()) : "0";
      case "party_left":
        // This is never negative. For example, a goal of 50 with 62 votes in gives 0, not -12.
        return party.enabled()
            ? Long.toString(Math.max(0L, party.votes() - plugin.votes().party().votes()))
            : "0";
      default:
        break;
    }

    // Everything below belongs to one player.
    if (player == null) return "";

    // A player with no record has no Voter, and all of their counts read 0.
    final Voter voter = plugin.voters().get(player.getUniqueId());
    final Periods periods = plugin.periods();

    final String out;
    switch (name) {
      case "total":
        out = Integer.toString(voter == null ? 0 : voter.total());
        break;
      case "today":
        out = Integer.toString(voter == null ? 0 : voter.today(periods, now));
        break;
      case "week":
        out = Integer.toString(voter == null ? 0 : voter.week(periods, now));
        break;
      case "month":
        out = Integer.toString(voter == null ? 0 : voter.month(periods, now));
        break;
      case "streak":
        out = Integer.toString(voter == null ? 0 : voter.streakNow(periods, now));
        break;
      case "best_streak":
        out = Integer.toString(voter == null ? 0 : voter.bestStreak());
        break;
      case "available":
        out = Integer.toString(plugin.available(player.getUniqueId(), now).size());
        break;
      default:
        out = null;
    }
    return out;
  }

  /**
   * A top slot: {@code top_<period>_<n>_name} or {@code top_<period>_<n>_votes}.
   * Off the end of the list the name reads empty and the count zero.
   */
  private String top(final String key, final long now) {
    // For example, top_week_3_votes splits into top, week, 3 and votes. An extra underscore gives
    // more than four parts and returns null.
    final String[] parts = key.split("_");
    // [0] top, [1] period, [2] slot, [3] field.
    if (parts.length != 4) return null;

    final Period period =
        switch (parts[1]) {
          case "day", "today" -> Period.DAY;
          case "week" -> Period.WEEK;
          case "month" -> Period.MONTH;
          case "all" -> Period.ALL;
          default -> null;
        };
    final int slot;
    try {
      slot = Integer.parseInt(parts[2]);
    } catch (final NumberFormatException unused) {
      return null;
    }
    // Slots start at 1, so 0 and negative slots are refused, along with an unknown period or
    // field.
    if (period == null || slot < 1 || !(parts[3].equals("name") || parts[3].equals("votes")))
      return null;

    final List<Voters.Ranked> top = plugin.voters().top(period, now);
    // For example, top_all_5_name with three voters ranked reads empty text.
    if (slot > top.size()) return parts[3].equals("name") ? "" : "0";

    // The slot starts at 1 and the list index at 0.
    final Voters.Ranked ranked = top.get(slot - 1);
    return parts[3].equals("name") ? ranked.voter().name() : Integer.toString(ranked.votes());
  }
}
