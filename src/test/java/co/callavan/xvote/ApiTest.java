/*
 * Drives XVoteApi from outside, as another plugin would: one server is started for the class with
 * a custom "title" line in the vote reward and a five-vote party, then the tests register a reward
 * type, submit votes and read stats, the top board and party progress. Both tests share that
 * server, so figures such as a total of 1 and party progress of 1 of 5 rely on the first test
 * being the only one that counts a vote.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.PartyProgress;
import co.callavan.xvote.api.Period;
import co.callavan.xvote.api.TopVoter;
import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.VoterStats;
import co.callavan.xvote.api.XVoteApi;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** XVoteApi as another plugin uses it. */
class ApiTest {

  private static XVoteApi api;
  private static Plugin other;

  @BeforeAll
  static void start() {
    // The custom line names the "title" type that the first test registers, with <player> filled
    // in, which gives "Thanks Bea!".
    TestServer.start("rewards:\n  vote:\n    custom:\n      - \"title Thanks <player>!\"\n"
        + "party:\n  enabled: true\n  votes: 5\n");
    api = XVoteApi.get();
    other = Bukkit.getPluginManager().getPlugin("Vault");
  }

  @Test
  void anotherPluginSubmitsAVoteReadsTheFiguresAndPaysItsOwnRewardType() throws Exception {
    // The handler only messages the player, so the reward shows in the server output as "[Bea]
    // title: ...".
    api.registerRewardType(other, "title", (player, value) -> player.sendMessage("title: " + value));
    final UUID bea = StandInServer.join("Bea").getUniqueId();

    assertEquals(VoteResult.COUNTED, api.submitVote("MyList", "Bea", "127.0.0.1").get(5, TimeUnit.SECONDS));
    StandInServer.waitFor("[Bea] title: Thanks Bea!");
    StandInServer.waitFor("Vote for Bea from MyList (plugin): paid.");

    final VoterStats stats = api.stats(bea);
    // One counted vote gives 1 for total, today, month, streak and best streak alike.
    assertEquals(List.of("Bea", 1, 1, 1, 1, 1), List.of(stats.name(), stats.total(), stats.today(),
        stats.month(), stats.streak(), stats.bestStreak()));
    assertTrue(stats.lastVotes().containsKey("mylist"), stats::toString); // keyed by site in lower case
    assertEquals(List.of(new TopVoter(1, bea, "Bea", 1)), api.top(Period.WEEK, 10));
    assertEquals(new PartyProgress(1, 5), api.party());
  }

  @Test
  void badNamesAndIdsAreRefusedAndStrangersReadZero() throws Exception {
    // A name with a space and "!" isn't a player name, so the vote comes back INVALID rather than
    // WAITING.
    assertEquals(VoteResult.INVALID, api.submitVote("MyList", "no such name!", null).get(5, TimeUnit.SECONDS));
    assertThrows(IllegalArgumentException.class,
        () -> api.registerRewardType(other, "two words", (player, value) -> {}));
    // A random UUID has never voted: its stats come back with an empty name and zeros rather than
    // an error.
    final VoterStats nobody = api.stats(UUID.randomUUID());
    assertEquals(List.of("", 0, 0), List.of(nobody.name(), nobody.total(), nobody.streak()));
  }
}
