package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.XVoteApi;
import co.callavan.xvote.api.event.VoteRewardEvent;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class PayoutTest {

  /**
   * Only AlphaList maps to a configured site, so votes from Other, Third and Nope get trigger
   * rewards but no site rewards. The "never" reward has chance 0. The custom reward's "ghost" type
   * is registered by nobody.
   */
  private static final String CONFIG =
      """
      sites:
        alpha:
          name: Alpha
          service: AlphaList
          link: https://alpha.example/vote
          cooldown-hours: 24
          rewards: [site]
      rewards:
        every:
          money: 2.5
          message: "every <total> <streak> <site>"
          commands: ["/echo <player> <uuid> <site> <total> <streak>"]
        never:
          chance: 0
          message: "never given"
        custom:
          custom: ["title hi <player>", "ghost boo"]
        site:
          message: "site reward"
          broadcast: "<player> voted on <site>"
          sound: entity.player.levelup
        first:
          message: "first today"
        second:
          message: "every second"
        streak1:
          message: "streak one"
        total3:
          message: "total three"
          items: ["diamond 100"]
      triggers:
        every-vote: [every, never, custom]
        first-vote-of-day: [first]
        every:
          "2": {rewards: [second]}
        streak:
          "1": {rewards: [streak1]}
        total:
          "3": {rewards: [total3]}
      """;

  /** Another plugin's listener: cancels votes from Nope, swaps custom for first on Other. */
  public static final class Changer implements Listener {
    @EventHandler
    public void onReward(final VoteRewardEvent event) {
      // Sites are matched by the service name passed to submitVote.
      if (event.getSite().equals("Nope")) {
        event.setCancelled(true);
      } else if (event.getSite().equals("Other")) {
        // Removing custom on Other is why vote 2 has no title line; adding first gives it "first
        // today" again.
        event.getRewards().remove("custom");
        event.getRewards().add("first");
      }
    }
  }

  private static List<String> vote(final String site) throws Exception {
    final int from = StandInServer.output().size();
    // Every vote, including the cancelled Nope one, must still count.
    assertEquals(VoteResult.COUNTED, XVoteApi.get().submitVote(site, "Steve", "1.2.3.4").get());
    StandInServer.settle();
    final List<String> out = StandInServer.output();
    return out.subList(from, out.size());
  }

  @Test
  void votesPayTheirTriggersAndTheSitesRewards() throws Exception {
    final XVote plugin = TestServer.start(CONFIG);
    // Registered under the fallback prefix "test"; echoing the arguments back lets the test read
    // the filled placeholders.
    Bukkit.getServer().getCommandMap().register("test", new Command("echo", "", "", List.of()) {
      @Override
      public boolean execute(final CommandSender sender, final String label, final String[] args) {
        sender.sendMessage("echo " + String.join(" ", args));
        return true;
      }
    });
    // The "title hi <player>" entry thus yields "title: hi Steve".
    XVoteApi.get().registerRewardType(plugin, "title", (player, value) -> player.sendMessage("title: " + value));
    Bukkit.getPluginManager().registerEvents(new Changer(), plugin);
    final Player steve = StandInServer.join("Steve");
    StandInServer.join("Bob");
    // 35 of Steve's 36 slots are full, so 64 of the 100 diamonds fit.
    StandInServer.runOnMain(() -> steve.getInventory().addItem(new ItemStack(Material.STONE, 35 * 64, null)));

    List<String> out = vote("AlphaList");
    final String id = steve.getUniqueId().toString();
    // Vote 1 has total 1, streak 1 and site Alpha. The message shows the site's name, Alpha, while
    // the echo command shows its key, alpha. The broadcast reaches Steve, Bob and the console,
    // which has no prefix.
    assertTrue(out.containsAll(List.of(
        "[Steve] every 1 1 Alpha", "[Steve] title: hi Steve", "[Steve] site reward",
        "[Steve] Steve voted on Alpha", "[Bob] Steve voted on Alpha", "Steve voted on Alpha",
        "[Steve] (sound minecraft:entity.player.levelup 1.0 1.0)", "[Steve] first today",
        "[Steve] streak one", "echo Steve " + id + " alpha 1 1")), out.toString());
    assertFalse(out.contains("[Steve] never given"), out.toString());
    // The "2" entry under every fires on the second vote, not the first.
    assertFalse(out.contains("[Steve] every second"), out.toString());

    out = vote("Other");
    // Vote 2 has total 2, so "every second" fires, and Changer's swap brings "first today" back.
    assertTrue(out.containsAll(List.of("[Steve] every 2 1 Other", "[Steve] every second",
        "[Steve] first today", "echo Steve " + id + " Other 2 1")), out.toString());
    assertFalse(out.contains("[Steve] title: hi Steve"), out.toString());
    assertFalse(out.contains("[Steve] site reward"), out.toString());

    out = vote("Third");
    // Total 3 pays total3's 100 diamonds: the single free slot holds 64, and 100 - 64 = 36 don't
    // fit.
    assertTrue(out.containsAll(List.of("[Steve] every 3 1 Third", "[Steve] total three")), out.toString());
    assertFalse(out.contains("[Steve] first today"), out.toString());
    StandInServer.waitFor("[Steve] » 36 reward items didn't fit.");
    // Slot 35 is the last of the 36 slots and was the only empty one.
    assertEquals("Steve slot 35: 64 diamond", StandInServer.line("inv Steve").get(35));

    out = vote("Nope");
    // The cancelled vote sends Steve nothing.
    assertFalse(out.stream().anyMatch(line -> line.startsWith("[Steve]")), out.toString());
    // Three paid votes at 2.5 each make 7.50; the cancelled vote paid nothing.
    assertEquals(List.of("Steve has $7.50"), StandInServer.line("money Steve"));
    // Yet the cancelled vote still counts toward the total of 4.
    assertEquals(4, XVoteApi.get().stats(steve.getUniqueId()).total());
    // A custom type no plugin added is warned about once, however many rewards use it.
    assertEquals(1, StandInServer.output().stream().filter(line -> line.contains("\"ghost\"")).count());
  }
}
