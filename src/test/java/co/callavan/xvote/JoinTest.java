/*
 * Votes for players who aren't online are kept until they join: one for a name never seen is held
 * for that name, and ones for a known player are counted and paid on the next join. After the away
 * votes are paid, the join reminder comes, delayed by join-delay-seconds and skipped for a player
 * with no site left to vote on.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.XVoteApi;

import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class JoinTest {

  @Test
  void heldAndAwayVotesArePaidOnJoinThenTheReminderComes() throws Exception {
    TestServer.start("reminders:\n  join-delay-seconds: 1\n");
    final XVoteApi api = XVoteApi.get();
    // Bob has been on the server before; alex never has, and is voted for in the wrong case.
    StandInServer.join("Bob");
    StandInServer.quit("Bob");
    // "alex" has never joined, so the vote waits for the name; when "Alex" joins it becomes theirs
    // despite the different case.
    assertEquals(VoteResult.WAITING, api.submitVote("PlanetMinecraft.com", "alex", "1.2.3.4").get());
    StandInServer.waitFor("Vote for alex from PlanetMinecraft.com (plugin): held until alex first joins.");
    assertEquals(VoteResult.COUNTED, api.submitVote("PlanetMinecraft.com", "Bob", "1.2.3.4").get());
    assertEquals(VoteResult.COUNTED, api.submitVote("Minecraft-MP.com", "Bob", "1.2.3.4").get());
    StandInServer.waitFor("Vote for Bob from Minecraft-MP.com (plugin): counted; paid when Bob is next online.");

    final long joined = System.nanoTime();
    StandInServer.join("Alex");
    StandInServer.join("Bob");
    StandInServer.waitFor("Alex joined: 1 votes held for their name are now theirs.");
    StandInServer.waitFor("Paying Alex for 1 votes from while they were away.");
    StandInServer.waitFor("Paying Bob for 2 votes from while they were away.");
    StandInServer.waitFor("[Alex] » Thanks for voting on Planet Minecraft! Here's a diamond.");
    StandInServer.waitFor("[Bob] » Thanks for voting on Minecraft-MP! Here's a diamond.");

    final String reminder = "[Alex] » You can vote on 1 sites for rewards. /vote";
    StandInServer.waitFor(reminder);
    // 950 ms rather than a full second leaves 50 ms of slack against the one-second delay.
    assertTrue(System.nanoTime() - joined >= 950_000_000L, "the reminder waits join-delay-seconds");
    final List<String> out = StandInServer.output();
    // The reminder must come after the reward for the held vote.
    assertTrue(out.indexOf(reminder) > out.indexOf("[Alex] » Thanks for voting on Planet Minecraft! Here's a diamond."));
    // The held vote counts once toward Alex's total.
    assertEquals(1, api.stats(StandInServer.join("Alex").getUniqueId()).total());
    // Bob has voted on every site, so he isn't reminded.
    StandInServer.settle();
    assertFalse(StandInServer.output().stream().anyMatch(line -> line.startsWith("[Bob] » You can vote")));
  }
}
