package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.XVoteApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class ReminderTest {

  /** Lets that many ticks pass at once, so reminders every minute are tested without waiting. */
  private static List<String> skip(final long ticks) {
    final int from = StandInServer.output().size();
    StandInServer.skipTicks(ticks);
    StandInServer.settle();
    final List<String> out = StandInServer.output();
    return out.subList(from, out.size());
  }

  /**
   * Keeps only reminder lines, dropping other output that passed in the same ticks.
   */
  private static List<String> reminded(final List<String> out) {
    return out.stream().filter(line -> line.contains("You can vote on")).toList();
  }

  @Test
  void everyMinutesRemindsThoseWhoCanVoteUntilTurnedOff() throws Exception {
    TestServer.start("reminders:\n  on-join: false\n  every-minutes: 1\n");
    StandInServer.join("Steve");
    StandInServer.join("Alex");
    XVoteApi.get().submitVote("PlanetMinecraft.com", "Alex", "1.2.3.4").get();
    XVoteApi.get().submitVote("Minecraft-MP.com", "Alex", "1.2.3.4").get();
    // Waits until the second vote is paid, so Alex has no open site before the clock moves.
    StandInServer.waitFor("Vote for Alex from Minecraft-MP.com (plugin): paid.");

    // Nothing before the minute is up; Alex, with no site open, is never reminded.
    assertEquals(List.of(), reminded(skip(1000)));
    // 1000 + 200 = 1200 ticks, one minute at 20 ticks per second, brings the first reminder.
    assertEquals(List.of("[Steve] » You can vote on 2 sites for rewards. /vote"), reminded(skip(200)));
    // Another 1200 ticks bring exactly one more.
    assertEquals(List.of("[Steve] » You can vote on 2 sites for rewards. /vote"), reminded(skip(1200)));

    // every-minutes 0 stops them on reload.
    final Path config = TestServer.data().resolve("config.yml");
    Files.writeString(config, Files.readString(config).replace("every-minutes: 1", "every-minutes: 0"));
    assertTrue(StandInServer.line("xvote reload").contains("» Reloaded config.yml."));
    // At the old setting, 2400 ticks would have brought two reminders.
    assertEquals(List.of(), reminded(skip(2400)));
  }
}
