/*
 * Tests /vote, listing the sites, and /vote top, showing the boards, on one server with a 5-vote
 * party and join reminders off. The tests share votes: the list test leaves Alice's vote and
 * rewrites config.yml with no sites before the top test adds votes for B01 to B12. clicks sends a
 * command to a proxy CommandSender and pulls out the click commands of what it was sent.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.XVoteApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.StandInServer;

// By name: the list's party count comes before the board's votes.
@TestMethodOrder(MethodOrderer.MethodName.class)
class VoteCommandTest {

  @BeforeAll
  static void start() {
    TestServer.start("party:\n  enabled: true\n  votes: 5\nreminders:\n  on-join: false\n");
  }

  /**
   * Waits at most 10 seconds for the vote to be counted.
   */
  private static VoteResult vote(final String service, final String name) throws Exception {
    return XVoteApi.get().submitVote(service, name, "127.0.0.1").get(10, TimeUnit.SECONDS);
  }

  /**
   * Joins the command's output lines so contains can look across all of them.
   */
  private static String run(final String line) {
    return String.join("\n", StandInServer.line(line));
  }

  @Test
  void listShowsSitesCooldownsTotalsAndPartyOrNowhere() throws Exception {
    StandInServer.join("Alice");
    assertEquals(VoteResult.COUNTED, vote("PlanetMinecraft.com", "Alice"));
    final String player = run("as Alice vote");
    // Planet Minecraft closed after Alice's vote, so 1 of the 2 default sites is open.
    assertTrue(player.contains("[Alice] » Vote for the server and get rewards. 1 of 2 sites are open:"), player);
    // The 24-hour cooldown shows as 23h once any time has passed since the vote.
    assertTrue(player.contains("[Alice]  ✓ Planet Minecraft, again in 23h"), player);
    assertTrue(player.contains("[Alice]  ● Minecraft-MP click to vote"), player);
    assertTrue(player.contains("[Alice] You have 1 votes and a 1-day streak."), player);
    assertTrue(player.contains("[Alice] Vote party: 1 of 5, 4 to go."), player);

    // The console has no votes of its own, so both sites show as open and no personal totals
    // appear.
    final String console = run("vote");
    assertTrue(console.contains("2 of 2 sites are open:") && console.contains(" ● Planet Minecraft"), console);
    assertTrue(console.contains("Vote party: 1 of 5, 4 to go."), console);
    assertFalse(console.contains("You have"), console);

    // Replaces the whole config with no sites, keeping the receiver port and the update check off.
    Files.writeString(TestServer.data().resolve("config.yml"),
        "receiver:\n  port: " + TestServer.port + "\nsites: {}\nupdate-checker:\n  enabled: false\n");
    run("xvote reload");
    final String none = run("as Alice vote");
    assertTrue(none.contains("[Alice] » There's nowhere to vote yet."), none);
    assertFalse(none.contains("You have"), none);
  }

  @Test
  void topShowsTheBoardInPagesWithButtons() throws Exception {
    // Names are padded to B01..B12.
    for (int i = 1; i <= 12; i++) {
      StandInServer.join("B" + (i < 10 ? "0" : "") + i);
      assertEquals(VoteResult.COUNTED, vote("one", "B" + (i < 10 ? "0" : "") + i));
    }
    // B01 ends with 3 votes and B02 with 2, fixing the top two places.
    vote("two", "B01");
    vote("three", "B01");
    vote("two", "B02");

    final String month = run("vote top");
    // With Alice's vote from the list test there are 13 voters this month. #10 is on page 1 and
    // #11 on page 2 of 2, so a page holds 10.
    assertTrue(month.contains("Top voters this month:") && month.contains(" #1 B01 3 votes")
        && month.contains(" #2 B02 2 votes") && month.contains(" #10 "), month);
    assertTrue(month.contains("Page 1 of 2 Next »") && !month.contains("Previous"), month);
    assertTrue(run("vote top day").contains("Top voters today:"));

    final String all = run("vote top all 2");
    assertTrue(all.contains("Top voters of all time:") && all.contains(" #11 ")
        && !all.contains(" #1 B01"), all);
    assertTrue(all.contains("Page 2 of 2 « Previous") && !all.contains("Next"), all);
    // A page past the end shows the last one.
    assertTrue(run("vote top week 9").contains("Page 2 of 2"));

    // The buttons run the neighbouring page of the same board.
    assertEquals(List.of("/vote top month 2"), clicks("vote top month"));
    assertEquals(List.of("/vote top all 1"), clicks("vote top all 2"));
  }

  /** The click commands in what a command sends to a sender who keeps the components. */
  private static List<String> clicks(final String command) {
    final List<Component> got = new ArrayList<>();
    // Collects each sendMessage argument and grants every permission. Identity equals and hashCode
    // let the proxy serve as a map key. Unlisted default methods run their interface bodies, and
    // other methods return null.
    final InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
      case "sendMessage" -> got.add((Component) args[0]);
      case "hasPermission", "isOp" -> true;
      case "getName", "toString" -> "Capture";
      case "hashCode" -> System.identityHashCode(proxy);
      case "equals" -> proxy == args[0];
      default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
    };
    final CommandSender sender = (CommandSender) Proxy.newProxyInstance(
        CommandSender.class.getClassLoader(), new Class<?>[] {CommandSender.class}, handler);
    // Dispatched on the server thread, where commands run.
    StandInServer.runOnMain(() -> Bukkit.dispatchCommand(sender, command));
    return got.stream().flatMap(VoteCommandTest::clickValues).toList();
  }

  @SuppressWarnings("deprecation")
  private static Stream<String> clickValues(final Component component) {
    // A component's own click value comes first, then those of its children, depth first, so the
    // list follows display order.
    return Stream.concat(
        Stream.ofNullable(component.clickEvent()).map(click -> click.value()),
        component.children().stream().flatMap(VoteCommandTest::clickValues));
  }
}
