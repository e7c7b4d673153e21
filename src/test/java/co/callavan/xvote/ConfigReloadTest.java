/*
 * Starts with an out-of-range receiver timeout, checks that the bad value is reported and replaced
 * and that missing keys are written into config.yml, then rewrites the file and checks that /xvote
 * reload applies it without a restart. The reload has to move the receiver to a new port with v1
 * off, and swap in the sites, rewards, triggers, theme, messages, time zone and reminders, each
 * seen through a vote, /vote, a join or the plugin's state.
 */
package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.receiver.VoteClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class ConfigReloadTest {

  private static XVote plugin;

  @BeforeAll
  static void start() {
    plugin = TestServer.start("receiver:\n  timeout-seconds: 999\nreminders:\n  on-join: false\n");
  }

  @Test
  void badValueFallsBackMissingKeysFilledAndReloadAppliesEverything() throws Exception {
    // 999 is out of range, so the loaded config falls back to 10 and the warning names the key and
    // the bad value.
    StandInServer.waitFor("config.yml: receiver.timeout-seconds (999)");
    assertEquals(10, plugin.config().receiver().timeoutSeconds());
    final Path file = TestServer.data().resolve("config.yml");
    final String filled = Files.readString(file);
    // every-minutes and the default sites weren't in the start config, so finding them shows the
    // file was filled in.
    assertTrue(filled.contains("every-minutes: 0") && filled.contains("planetminecraft:"), filled);

    // The first start's receiver is up before the reload moves it.
    StandInServer.waitFor("Listening for votes on 0.0.0.0:" + TestServer.port);
    StandInServer.join("Alice");
    final int port;
    // Binding port 0 gets a free port from the OS; the socket is closed before the config names
    // that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The new file leaves out most keys, so the reload fills them in again, as the
    // per-ip-per-minute check at the end shows.
    Files.writeString(file, """
        theme:
          prefix: "[T] "
        messages:
          list:
            header: "<prefix>Sites open: <available>"
        receiver:
          port: %d
          v1: false
        sites:
          alpha:
            name: Alpha List
            service: alpha.example
            link: https://alpha.example/vote
        rewards:
          thanks:
            message: "<prefix>Thanks from <site>, total <total>"
        triggers:
          every-vote: [thanks]
        counting:
          time-zone: Pacific/Auckland
        reminders:
          join-delay-seconds: 0
          message: "<prefix>Vote now on <available> sites"
        update-checker:
          enabled: false
        """.formatted(port));
    assertTrue(StandInServer.line("xvote reload").contains("[T] Reloaded config.yml."));

    // The receiver moved to the new port, v2 only.
    StandInServer.waitFor("Listening for votes on 0.0.0.0:" + port + " (Votifier v2 only)");
    // Nothing listens on the old port any more, so connecting there fails.
    assertThrows(IOException.class, () -> new Socket("127.0.0.1", TestServer.port).close());
    final String token = plugin.receiver().credentials().tokens().forService("default");
    assertNull(VoteClient.sendV2("127.0.0.1", port, token,
        new VoteClient.Vote("alpha.example", "Alice", "1.2.3.4", "1"), 5000));

    // The new site, reward and trigger paid it; the new header and theme show in /vote.
    StandInServer.waitFor("[Alice] [T] Thanks from Alpha List, total 1");
    final var list = String.join("\n", StandInServer.line("as Alice vote"));
    // "Sites open: 0" because Alice has just voted on alpha, the only site left.
    assertTrue(list.contains("[Alice] [T] Sites open: 0") && list.contains("Alpha List, again in"), list);
    assertTrue(!list.contains("Planet Minecraft"), list);

    // The join reminder takes the new delay, message and on-join default.
    StandInServer.join("Bob");
    // Bob gets the reminder at once with a zero delay, counting the one site alpha.
    StandInServer.waitFor("[Bob] [T] Vote now on 1 sites");
    assertEquals(ZoneId.of("Pacific/Auckland"), plugin.periods().zone());
    assertTrue(Files.readString(file).contains("per-ip-per-minute: 60"));
  }
}
