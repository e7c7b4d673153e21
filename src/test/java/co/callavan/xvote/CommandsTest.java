/*
 * Checks the console and player commands against one running server: /xvote status, key and token,
 * tab completion, and the permission and usage errors users meet. Some replies come off the server
 * thread, so answer() clears the output, sends the line and waits for an expected piece of text
 * before joining everything printed. Tests run by method name because status expects exactly one
 * voter and one waiting vote, and the token test, which sorts after it, sends a vote of its own.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.XVoteApi;
import co.callavan.xvote.receiver.VoteClient;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.StandInServer;

// By name: status counts its votes before the token test adds one.
@TestMethodOrder(MethodOrderer.MethodName.class)
class CommandsTest {

  @BeforeAll
  static void start() {
    TestServer.start("reminders:\n  on-join: false\n");
    // The token test sends a real v2 vote to the receiver's port, so the receiver must be
    // listening first.
    StandInServer.waitFor("Listening for votes on");
  }

  /** Runs the console line and waits for its answer, which comes off the server thread. */
  private static String answer(final String line, final String last) {
    // Clearing first keeps earlier lines out, so the joined output holds only this command's
    // reply.
    StandInServer.clearOutput();
    StandInServer.line(line);
    StandInServer.waitFor(last);
    return String.join("\n", StandInServer.output());
  }

  /** The line after the one that contains {@code text}. */
  private static String after(final String output, final String text) {
    final List<String> lines = output.lines().toList();
    // Stops one short of the end because a match needs a following line; a match on the last line
    // falls through to the error.
    for (int i = 0; i < lines.size() - 1; i++) {
      if (lines.get(i).contains(text)) {
        return lines.get(i + 1);
      }
    }
    throw new AssertionError("No \"" + text + "\" in " + output);
  }

  @Test
  void statusShowsReceiverDatabaseVotersPartyWaitingAndLastVotes() throws Exception {
    StandInServer.join("Carl");
    final var api = XVoteApi.get();
    // Carl has joined, so his vote is COUNTED; Ghost never has, so his vote is WAITING, held for
    // the name.
    assertEquals(VoteResult.COUNTED, api.submitVote("PlanetMinecraft.com", "Carl", "1.2.3.4").get(10, TimeUnit.SECONDS));
    assertEquals(VoteResult.WAITING, api.submitVote("alpha", "Ghost", "1.2.3.4").get(10, TimeUnit.SECONDS));
    StandInServer.waitFor("Vote for Carl from PlanetMinecraft.com");
    // Waits until the Ghost line is printed, so the whole status reply is in before it is read.
    final String status = answer("xvote status", " from alpha ");
    assertTrue(status.contains("» xVote status\nReceiver: listening on port " + TestServer.port
        + ", Votifier v1 and v2 ("), status);
    // Only Carl is a voter; Ghost's vote is the one counted under "names that haven't joined".
    assertTrue(status.contains("Database: SQLite (votes.db)\nVoters: 1\nVote party: off\n"
        + "Waiting: 0 votes until their player is online, 1 for names that haven't joined\n"
        + "Last votes"), status);
    assertTrue(status.contains(" ago Ghost from alpha (api, name unknown)"), status);
    assertTrue(status.contains(" ago Carl from PlanetMinecraft.com (api, "), status);
  }

  @Test
  void keyShowsTheV1PublicKey() throws Exception {
    // The key is the line after the heading, compared with rsa/public.key without its trailing
    // newline.
    final String key = after(answer("xvote key", "public key for lists"), "public key for lists");
    assertEquals(Files.readString(TestServer.data().resolve("rsa/public.key")).strip(), key);
  }

  @Test
  void tokenListsThemAndMakesOneSavedForItsService() throws Exception {
    // Read before the command, to check that the listed default token is the one on disk.
    final String tokens = Files.readString(TestServer.data().resolve("tokens.yml"));
    final String list = answer("xvote token", "/xvote token <service> makes one");
    final String first = after(list, "Votifier v2 tokens");
    // " default: " is ten characters long, so substring(10) leaves just the token.
    assertTrue(first.startsWith(" default: ") && tokens.contains(first.substring(10)), list);

    StandInServer.line("xvote token My List.org");
    final String line = StandInServer.waitFor("Made a token for My List.org: ");
    // The token sits between the first ": " and " Saved in tokens.yml." in the reply.
    final String token = line.substring(line.indexOf(": ") + 2, line.indexOf(" Saved in tokens.yml."));
    assertTrue(Files.readString(TestServer.data().resolve("tokens.yml")).contains("My List.org: " + token), line);
    // The receiver takes the new token at once, and the command shows it again.
    assertNull(VoteClient.sendV2("127.0.0.1", TestServer.port, token,
        new VoteClient.Vote("My List.org", "Tokened", "1.2.3.4", "1"), 5000));
    // Asking again for the same service shows the saved token instead of making a new one.
    assertTrue(answer("xvote token My List.org", "The token for").contains("The token for My List.org: " + token));
    // "a/b" has a slash, which the service-name rule refuses.
    assertTrue(answer("xvote token a/b", "A service name is").contains("up to 64 letters"));
  }

  @Test
  void tabCompletesVoteAndXvote() {
    StandInServer.join("Tab");
    // A plain player gets only top and claim; the console also gets test, and Tab gets no /xvote
    // completions at all.
    assertEquals(List.of("top, claim"), StandInServer.line("tab Tab vote "));
    assertEquals(List.of("top, claim, test"), StandInServer.line("tab console vote "));
    assertEquals(List.of("day, week, month, all"), StandInServer.line("tab Tab vote top "));
    assertEquals(List.of("Tab"), StandInServer.line("tab console vote test Ta"));
    // The site argument completes from the configured site keys in lower case, filtered by the
    // "pl" prefix.
    assertEquals(List.of("planetminecraft"), StandInServer.line("tab console vote test Tab pl"));
    assertEquals(List.of("reload, status, key, token, import, party"), StandInServer.line("tab console xvote "));
    assertEquals(List.of("nuvotifier"), StandInServer.line("tab console xvote import n"));
    assertEquals(List.of("start"), StandInServer.line("tab console xvote party "));
    assertEquals(List.of("(no completions)"), StandInServer.line("tab Tab xvote "));
  }

  @Test
  void permissionsAndCommandErrorsAsUsersMeetThem() {
    StandInServer.join("Dan");
    assertTrue(String.join("\n", StandInServer.line("as Dan vote")).contains("[Dan] » Vote for the server"));
    // Without permission, vote test and xvote status give the same refusal.
    assertEquals(List.of("[Dan] » You can't use that."), StandInServer.line("as Dan vote test Dan"));
    assertEquals(List.of("[Dan] » You can't use that."), StandInServer.line("as Dan xvote status"));
    assertEquals(List.of("[Dan] » Usage: /vote [top|claim]"), StandInServer.line("as Dan vote bogus"));
    assertEquals(List.of("[Dan] » Usage: /vote [top|claim]"), StandInServer.line("as Dan vote top never"));
    assertEquals(List.of("[Dan] » x isn't a number."), StandInServer.line("as Dan vote top month x"));
    // 0 is outside 1 to 100000, so the range message shows instead of the board.
    assertEquals(List.of("[Dan] » Pick a number from 1 to 100000."), StandInServer.line("as Dan vote top 0"));
    // The console's replies carry no "[name]" tag, and claim needs a player.
    assertEquals(List.of("» Only players can use that."), StandInServer.line("vote claim"));
    assertEquals(List.of("» Usage: /vote test <player> [site]"), StandInServer.line("vote test"));
    assertEquals(List.of("» Usage: /xvote party [start]"), StandInServer.line("xvote party nope"));
    final List<String> staff = StandInServer.line("xvote");
    assertTrue(staff.contains("» Usage: /xvote reload") && staff.contains("/xvote token [service]"), staff.toString());
    // Staff (an operator) may use /xvote.
    StandInServer.line("op Dan");
    // After op, Dan passes the permission check; the party is off because this config doesn't
    // enable it.
    StandInServer.clearOutput();
    StandInServer.line("as Dan xvote party");
    StandInServer.waitFor("[Dan] » The vote party is off.");
  }
}
