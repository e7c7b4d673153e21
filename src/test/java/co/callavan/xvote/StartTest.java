/*
 * Starts xVote with an empty config and checks the results of a first start. These are defaults
 * written into config.yml, votes.db created, the receiver listening, key and token files made, and
 * the API answering zero for a player who never voted.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.XVoteApi;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class StartTest {

  @Test
  void startWritesConfigOpensStorageAndListens() throws Exception {
    final XVote plugin = TestServer.start("");
    assertTrue(plugin.running());
    final String config = Files.readString(TestServer.data().resolve("config.yml"));
    assertTrue(config.startsWith("# xVote: votes in, rewards out."), config);
    assertTrue(config.contains("per-ip-per-minute: 60"), config);
    assertTrue(Files.exists(TestServer.data().resolve("votes.db")));
    StandInServer.waitFor("Listening for votes on 0.0.0.0:" + TestServer.port);
    // The key file is checked only after the listening line appears.
    assertTrue(Files.exists(TestServer.data().resolve("rsa/public.key")));
    assertTrue(Files.exists(TestServer.data().resolve("tokens.yml")));
    assertEquals(0, XVoteApi.get().stats(java.util.UUID.randomUUID()).total());
  }
}
