package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.XVoteApi;

import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** On disable, claimed but unpaid votes are given back and storage is drained and closed. */
class ShutdownTest {

  @Test
  void disableGivesBackUnpaidVotesAndClosesStorage() throws Exception {
    final XVote plugin = TestServer.start("");
    StandInServer.waitFor("Listening for votes");
    StandInServer.join("Cal");
    // The vote is claimed for Cal, who is online; the server thread is held until the plugin is
    // disabled, so his payment (queued for the next tick) hasn't run.
    assertEquals(VoteResult.COUNTED, StandInServer.runOnMain(() -> {
      final VoteResult result =
          XVoteApi.get().submitVote("TopList", "Cal", "1.2.3.4").get(5, TimeUnit.SECONDS);
      plugin.setEnabled(false); // what the stand-in's own disable calls
      return result;
    }));
    StandInServer.waitFor("Gave back 1 votes that weren't paid yet");
    StandInServer.settle();
    assertFalse(StandInServer.output().stream().anyMatch(line -> line.startsWith("[Cal] » Thanks")));

    // The give-back was written before the store closed: the vote waits, unclaimed, for Cal.
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + TestServer.data().resolve("votes.db"));
        ResultSet row = c.createStatement().executeQuery("SELECT COUNT(*) FROM xvote_votes"
            + " WHERE name = 'Cal' AND claim IS NULL AND paid_at IS NULL")) {
      assertEquals(1, row.next() ? row.getInt(1) : 0);
    }
    assertThrows(ExecutionException.class, () -> plugin.store().submit(c -> null).get(5, TimeUnit.SECONDS));
    assertThrows(IllegalStateException.class, XVoteApi::get);
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", TestServer.port).close());
  }
}
