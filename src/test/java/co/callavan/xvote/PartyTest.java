/*
 * Tests the vote party in order on one server set to a 3-vote party with progress after every
 * vote, with Steve and Alex online. Test 1 counts Steve's votes up to a party that rewards
 * everyone online. Test 2 switches the reward to those who voted and starts parties by command,
 * once paid and once cancelled by the Watcher. The Watcher stays registered for both tests, so its
 * list indexes depend on test order.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.XVoteApi;
import co.callavan.xvote.api.event.VotePartyEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.StandInServer;

/**
 * Test 2 relies on the counter reset and the winners entry left by test 1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PartyTest {

  /** The winners of each party another plugin was told of; cancels it while {@code cancel}. */
  public static final class Watcher implements Listener {
    /**
     * One entry per party event received, in arrival order; cancelled parties are recorded too,
     * since recording comes before setCancelled.
     */
    final List<List<String>> winners = new ArrayList<>();
    /**
     * Set by the test thread and read by the handler, which may run on the server thread.
     */
    volatile boolean cancel;

    @EventHandler
    public void onParty(final VotePartyEvent event) {
      winners.add(event.getWinners().stream().map(player -> player.getName()).toList());
      event.setCancelled(cancel);
    }
  }

  private static final Watcher WATCHER = new Watcher();

  @BeforeAll
  static void start() {
    // votes: 3 makes the third vote start a party, and progress-every: 1 announces the remaining
    // count after each vote.
    final XVote plugin = TestServer.start("party:\n  enabled: true\n  votes: 3\n  progress-every: 1\n");
    Bukkit.getPluginManager().registerEvents(WATCHER, plugin);
    StandInServer.join("Steve");
    StandInServer.join("Alex");
  }

  private static List<String> vote(final String name, final String site) throws Exception {
    // Marks where output stood, so only the lines this vote produced are returned.
    final int from = StandInServer.output().size();
    XVoteApi.get().submitVote(site, name, "1.2.3.4").get();
    StandInServer.settle();
    final List<String> out = StandInServer.output();
    return out.subList(from, out.size());
  }

  @Test
  @Order(1)
  void votesCountUpToAPartyForEveryoneOnline() throws Exception {
    // After the 1st of 3 votes: 3 - 1 = 2 more.
    assertTrue(vote("Steve", "one").contains("» 2 more votes until the vote party. /vote"));
    StandInServer.line("xvote party");
    StandInServer.waitFor("» Vote party: 1 of 3 votes.");
    assertTrue(vote("Steve", "two").contains("» 1 more votes until the vote party. /vote"));

    final List<String> out = vote("Steve", "three");
    assertTrue(out.containsAll(List.of("» Vote party! 3 votes, so everyone gets a reward.",
        "[Steve] » Vote party! Here's a golden apple.", "[Alex] » Vote party! Here's a golden apple.",
        "[Alex] (sound minecraft:entity.firework_rocket.blast 1.0 1.0)")), out.toString());
    // The vote that starts the party announces no countdown.
    assertFalse(out.stream().anyMatch(line -> line.contains("more votes until")), out.toString());
    // One party so far, with both online players as winners in this order.
    assertEquals(List.of(List.of("Steve", "Alex")), WATCHER.winners);
    assertEquals("Alex slot 0: 1 golden_apple", StandInServer.line("inv Alex").get(0));
    StandInServer.line("xvote party");
    // The counter is back at 0 after the party.
    StandInServer.waitFor("» Vote party: 0 of 3 votes.");
  }

  @Test
  @Order(2)
  void partyStartPaysThoseWhoVotedUnlessCancelled() throws Exception {
    final Path config = TestServer.data().resolve("config.yml");
    // Relies on config.yml carrying a "who: online" line.
    Files.writeString(config, Files.readString(config).replace("who: online", "who: voted"));
    StandInServer.line("xvote reload");
    // Alex's vote is the only one since the last party; the checks below expect Steve, whose votes
    // came before it, to get nothing.
    vote("Alex", "four");
    StandInServer.clearOutput();

    StandInServer.line("xvote party start");
    StandInServer.waitFor("» Vote party started.");
    StandInServer.waitFor("Vote party! Rewarding 1 players.");
    StandInServer.waitFor("[Alex] » Vote party! Here's a golden apple.");
    StandInServer.settle();
    assertFalse(StandInServer.output().contains("[Steve] » Vote party! Here's a golden apple."));
    // Index 0 is test 1's party, and index 1 is this one.
    assertEquals(List.of("Alex"), WATCHER.winners.get(1));

    WATCHER.cancel = true;
    StandInServer.clearOutput();
    StandInServer.line("xvote party start");
    StandInServer.waitFor("» Vote party started.");
    StandInServer.settle();
    // The cancelled party still reached the Watcher as a third entry, but no rewards were
    // announced.
    assertEquals(3, WATCHER.winners.size());
    assertFalse(StandInServer.output().stream().anyMatch(line -> line.contains("Rewarding")));
    // "now" is not a known argument, so the usage line comes back.
    assertTrue(StandInServer.line("xvote party now").get(0).contains("/xvote party [start]"));
  }
}
