/*
 * Ann votes once through the v2 receiver using the default token. One papi line then fills
 * personal counts, party progress and top boards. The expected output shows that prefixed names
 * work in either case, an empty board place reads as an empty name and 0 votes, and unknown
 * placeholders stay as typed.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import co.callavan.xvote.receiver.VoteClient;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The %xvote_...% placeholders through PlaceholderAPI. */
class PlaceholderTest {

  @Test
  void placeholdersOfEachKindAreFilled() throws Exception {
    final XVote plugin = TestServer.start("party:\n  enabled: true\n  votes: 5\n");
    StandInServer.waitFor("Listening for votes");
    StandInServer.join("Ann");
    final String token = plugin.receiver().credentials().tokens().all().get("default");
    assertNull(VoteClient.sendV2("127.0.0.1", TestServer.port, token,
        new VoteClient.Vote("PlanetMinecraft.com", "Ann", "1.2.3.4", "1"), 5000));
    StandInServer.waitFor("[Ann] » Thanks for voting");

    // Worked numbers: available is 1 because one of the two default sites is open. The party reads
    // 1/5/4 because 5 - 1 = 4.
    assertEquals("1 1 1 1 1 1 1 | 1/5/4 | Ann=1 =0 | %xvote_nope% %xvote_top_year_1_name%",
        StandInServer.line("papi Ann %xvote_total% %xvote_today% %xvote_week% %xvote_month%"
            + " %xvote_streak% %xvote_best_streak% %xvote_available%"
            + " | %xvote_party_votes%/%xvote_party_needed%/%xvote_party_left%"
            + " | %xvote_top_all_1_name%=%xvote_TOP_DAY_1_VOTES% %xvote_top_week_2_name%=%xvote_top_month_2_votes%"
            + " | %xvote_nope% %xvote_top_year_1_name%").getLast());
    // Someone who never voted reads zero, and every site is open to them.
    assertEquals("0 0 2",
        StandInServer.line("papi Nobody %xvote_total% %xvote_streak% %xvote_available%").getLast());
  }
}
