package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class ClaimTest {

  @Test
  void claimHandsOutWhatFitsAndHoldsTheRestAgain() throws Exception {
    final XVote plugin = TestServer.start("reminders:\n  on-join: false\n");
    final Player steve = StandInServer.join("Steve");
    StandInServer.join("Alex");
    // Full but for room for 4 more diamonds in the last slot. The stand-in can't take items out,
    // so the stacks a full inventory left over earlier are put in the store as XVote holds them.
    StandInServer.runOnMain(() -> steve.getInventory().addItem(
        new ItemStack(Material.STONE, 35 * 64, null), new ItemStack(Material.DIAMOND, 60, null)));
    plugin.store().submit(connection -> {
      plugin.ledger().hold(connection, steve.getUniqueId(), List.of(
          new ItemStack(Material.DIAMOND, 64, null).serializeAsBytes(),
          new ItemStack(Material.GOLDEN_APPLE, 3, null).serializeAsBytes()), 1L);
      return null;
    }).get();

    StandInServer.line("as Steve vote claim");
    StandInServer.waitFor("[Steve] » Here are your 4 reward items.");
    StandInServer.waitFor("[Steve] » 63 items still don't fit. Make room, then /vote claim again.");
    assertEquals("Steve slot 35: 64 diamond", StandInServer.line("inv Steve").get(35));

    // What was held again is still there, and none of it fits now.
    StandInServer.clearOutput();
    StandInServer.line("as Steve vote claim");
    StandInServer.waitFor("[Steve] » 63 items still don't fit.");
    assertFalse(StandInServer.output().stream().anyMatch(line -> line.contains("Here are")));

    StandInServer.line("as Alex vote claim");
    StandInServer.waitFor("[Alex] » You have no reward items waiting.");
  }
}
