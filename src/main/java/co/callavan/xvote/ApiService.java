/*
 * Answers outside queries about votes and submits outside votes for counting by reading the
 * plugin's voter registry, period boundaries, config and vote counter at each call. Nothing is
 * cached here, so results follow the plugin's current state.
 */
package co.callavan.xvote;

import co.callavan.xvote.api.PartyProgress;
import co.callavan.xvote.api.Period;
import co.callavan.xvote.api.RewardType;
import co.callavan.xvote.api.TopVoter;
import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.VoteSource;
import co.callavan.xvote.api.VoterStats;
import co.callavan.xvote.api.XVoteApi;
import co.callavan.xvote.vote.IncomingVote;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;

/** The plugin's {@link XVoteApi}, published as a Bukkit service by {@link XVote}. */
final class ApiService implements XVoteApi {

  private final XVote plugin;

  ApiService(XVote plugin) {
    this.plugin = plugin;
  }

  @Override
  public VoterStats stats(UUID player) {
    Objects.requireNonNull(player, "player");
    var voter = plugin.voters().get(player);
    if (voter == null) {
      // An unknown player gets an empty name, zero counts and no site stamps rather than null.
      return new VoterStats(player, "", 0, 0, 0, 0, 0, 0, Map.of());
    }
    // One timestamp is shared, so the day, week, month and streak counts are all measured against
    // the same instant.
    long now = System.currentTimeMillis();
    var periods = plugin.periods();
    Map<String, Instant> bySite = new LinkedHashMap<>();
    // Per-site last-vote stamps are kept as epoch milliseconds and converted to Instant here.
    voter.lastBySite()
        .forEach((service, stamp) -> bySite.put(service, Instant.ofEpochMilli(stamp)));
    return new VoterStats(
        player,
        voter.name(),
        voter.total(),
        voter.today(periods, now),
        voter.week(periods, now),
        voter.month(periods, now),
        voter.streakNow(periods, now),
        voter.bestStreak(),
        Map.copyOf(bySite));
  }

  @Override
  public List<TopVoter> top(Period period, int limit) {
    Objects.requireNonNull(period, "period");
    var ranked = plugin.voters().top(period, System.currentTimeMillis());
    // A limit below 1 is treated as 1. For example, limit 0 with 5 ranked rows returns only the
    // first row, and limit 10 with 3 rows returns 3.
    var out = new ArrayList<TopVoter>(Math.min(Math.max(1, limit), ranked.size()));
    for (int i = 0; i < ranked.size() && i < Math.max(1, limit); i++) {
      var row = ranked.get(i);
      out.add(new TopVoter(row.rank(), row.voter().id(), row.voter().name(), row.votes()));
    }
    return List.copyOf(out);
  }

  @Override
  public PartyProgress party() {
    var party = plugin.config().party();
    return new PartyProgress(
        (int) Math.min(Integer.MAX_VALUE, plugin.votes().party().votes()),
        party.enabled() ? party.votes() : 0);
  }

  @Override
  public void registerRewardType(Plugin owner, String id, RewardType type) {
    plugin.rewardTypes().register(owner, id, type);
  }

  @Override
  public CompletableFuture<VoteResult> submitVote(String site, String username, String address) {
    Objects.requireNonNull(site, "site");
    Objects.requireNonNull(username, "username");
    long now = System.currentTimeMillis();
    // A null address becomes an empty string, and the current time is passed both as text and as a
    // number, with source API.
    return plugin.votes().accept(new IncomingVote(site, username,
        address == null ? "" : address, Long.toString(now), VoteSource.API, now));
  }
}
