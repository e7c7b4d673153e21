package co.callavan.xvote.vote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import co.callavan.xvote.TestServer;
import co.callavan.xvote.XVote;
import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.VoteSource;
import co.callavan.xvote.api.VoterStats;
import co.callavan.xvote.api.XVoteApi;
import co.callavan.xvote.api.event.VoteReceivedEvent;
import co.callavan.xvote.receiver.VoteClient;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** Votes counted: names resolved, repeats dropped, figures kept, unknown names held and forgotten. */
class CountingTest {

  private static XVote plugin;

  @BeforeAll
  static void start() {
    // The forget test's "within 1 days" line comes from unknown-name-days: 1, and bedrock-prefix
    // lets a vote for "Bob" find the online BE_Bob.
    plugin = TestServer.start("counting:\n  time-zone: UTC\n  bedrock-prefix: BE_\n  unknown-name-days: 1\n");
    StandInServer.waitFor("Listening for votes");
  }

  /** A v2 vote over TCP, then the line it was logged with. */
  private static String vote(final String service, final String name, final String logged)
      throws IOException {
    // Every TCP vote is signed with the token of the service "default".
    final String token = plugin.receiver().credentials().tokens().forService("default");
    // System.nanoTime() as the last field makes each sent vote differ from the one before.
    assertNull(VoteClient.sendV2("127.0.0.1", TestServer.port, token,
        new VoteClient.Vote(service, name, "1.2.3.4", Long.toString(System.nanoTime())), 5000));
    // Waiting for the log line means the vote has been handled before the caller sends the next
    // one.
    return StandInServer.waitFor(logged);
  }

  /** A vote handed straight in, received at {@code at}. */
  private static VoteResult voteAt(final String service, final String name, final long at)
      throws Exception {
    // Waits at most five seconds for the result; a longer wait throws and fails the test.
    return plugin.votes().accept(new IncomingVote(service, name, "", Long.toString(at),
        VoteSource.API, at)).get(5, TimeUnit.SECONDS);
  }

  @Test
  void votesAreResolvedCountedAndRepeatsDropped() throws Exception {
    final UUID steve = StandInServer.join("Steve").getUniqueId();
    StandInServer.join("BE_Bob");
    StandInServer.join("Alex");
    // After joining and quitting, Alex is known to the server's cache while offline.
    StandInServer.quit("Alex");
    StandInServer.settle();
    final long now = System.currentTimeMillis();
    // This is one hour before today's start. For example, at 10:00 UTC the day starts at 00:00, so
    // the vote falls at 23:00 the day before and starts a streak.
    final long yesterday = plugin.periods().dayStart(now) - 3_600_000L;
    assertEquals(VoteResult.COUNTED, voteAt("ListC", "Steve", yesterday));

    // Online, with other case and spaces; Bedrock without its prefix; the server's cache.
    vote("PlanetMinecraft.com", " steve ", "Vote for Steve from PlanetMinecraft.com (v2): paid.");
    vote("PlanetMinecraft.com", "Bob", "Vote for BE_Bob from PlanetMinecraft.com (v2): paid.");
    vote("PlanetMinecraft.com", "ALEX",
        "Vote for Alex from PlanetMinecraft.com (v2): counted; paid when Alex is next online.");
    // Only the service's case differs from the second vote, and that vote is dropped as a repeat.
    vote("planetminecraft.com", "Steve", "Vote for Steve from planetminecraft.com (v2): dropped: a repeat");
    vote("PlanetMinecraft.com", "no such name!", "\"no such name!\" can't be a Minecraft name");
    StandInServer.quit("Steve");
    // A known voter, offline.
    vote("Minecraft-MP.com", "steve",
        "Vote for Steve from Minecraft-MP.com (v2): counted; paid when Steve is next online.");

    StandInServer.join("Steve");
    StandInServer.clearOutput();
    StandInServer.line("as Steve vote");
    // The three votes are yesterday's, today's from PlanetMinecraft.com and today's from
    // Minecraft-MP.com. The repeat and the bad name add nothing, and yesterday plus today make the
    // 2-day streak.
    StandInServer.waitFor("[Steve] You have 3 votes and a 2-day streak.");
    final VoterStats stats = XVoteApi.get().stats(steve);
    final var periods = plugin.periods();
    assertEquals(2, stats.today());
    // If today opens a new week, yesterday's vote belongs to the previous week and only 2 remain.
    assertEquals(periods.weekKey(yesterday) == periods.weekKey(now) ? 3 : 2, stats.week());
    assertEquals(periods.monthKey(yesterday) == periods.monthKey(now) ? 3 : 2, stats.month());
    assertEquals(2, stats.bestStreak());
  }

  @Test
  void unknownNamesWaitAndAreForgottenAfterTheirDays() throws Exception {
    vote("ListD", "Nobody", "Vote for Nobody from ListD (v2): held until Nobody first joins.");
    // Dated two days back, past the one-day limit, this is the single vote the reload forgets.
    assertEquals(VoteResult.WAITING,
        voteAt("ListD", "Ghost", System.currentTimeMillis() - 2 * 86_400_000L));
    StandInServer.line("xvote reload");
    StandInServer.waitFor("Forgot 1 votes for names that didn't join within 1 days.");
    StandInServer.join("Ghost");
    StandInServer.join("Nobody");
    StandInServer.waitFor("Nobody joined: 1 votes held for their name are now theirs.");
    StandInServer.settle();
    // Ghost's forgotten vote never reaches them, so their total after joining stays 0.
    assertEquals(0, XVoteApi.get().stats(Bukkit.getPlayerExact("Ghost").getUniqueId()).total());
  }

  /** Another plugin's listener that cancels votes for "Blocked". */
  public static final class Blocker implements Listener {
    @EventHandler
    public void on(final VoteReceivedEvent event) {
      if (event.getUsername().equals("Blocked")) event.setCancelled(true);
    }
  }

  @Test
  void aVoteCancelledByAnotherPluginComesBackCancelled() throws Exception {
    final Blocker blocker = new Blocker();
    // Unregistering in finally keeps the Blocker from cancelling votes in other tests.
    Bukkit.getPluginManager().registerEvents(blocker, plugin);
    try {
      assertEquals(VoteResult.CANCELLED,
          XVoteApi.get().submitVote("MyList", "Blocked", "1.2.3.4").get(5, TimeUnit.SECONDS));
      StandInServer.waitFor("Vote for Blocked from MyList (plugin): dropped by another plugin.");
      // Votes for other names pass the Blocker; "Passed" never joined, so its vote waits.
      assertEquals(VoteResult.WAITING,
          XVoteApi.get().submitVote("MyList", "Passed", "1.2.3.4").get(5, TimeUnit.SECONDS));
    } finally {
      HandlerList.unregisterAll(blocker);
    }
  }
}
