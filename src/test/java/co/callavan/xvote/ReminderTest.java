package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.api.XVoteApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class ReminderTest {

  /**
   * Moves the stand-in server's tick counter on, as if that many ticks had passed, so tasks due
   * by then run at the next tick. Reminders every minute are tested without waiting a minute.
   */
  private static List<String> skip(final long ticks) {
    final int from = StandInServer.output().size();
    StandInServer.runOnMain(() -> {
      final Field hostField = StandInServer.class.getDeclaredField("host");
      hostField.setAccessible(true);
      final Object host = hostField.get(null);
      final Method ticksOf = host.getClass().getDeclaredMethod("ticks");
      ticksOf.setAccessible(true);
      final Object clock = ticksOf.invoke(host);
      final Field tick = clock.getClass().getDeclaredField("tick");
      final Field timed = clock.getClass().getDeclaredField("timed");
      tick.setAccessible(true);
      timed.setAccessible(true);
      synchronized (timed.get(clock)) {
        tick.setLong(clock, tick.getLong(clock) + ticks);
      }
      return null;
    });
    StandInServer.settle();
    final List<String> out = StandInServer.output();
    return out.subList(from, out.size());
  }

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
    StandInServer.waitFor("Vote for Alex from Minecraft-MP.com (plugin): paid.");

    // Nothing before the minute is up; Alex, with no site open, is never reminded.
    assertEquals(List.of(), reminded(skip(1000)));
    assertEquals(List.of("[Steve] » You can vote on 2 sites for rewards. /vote"), reminded(skip(200)));
    assertEquals(List.of("[Steve] » You can vote on 2 sites for rewards. /vote"), reminded(skip(1200)));

    // every-minutes 0 stops them on reload.
    final Path config = TestServer.data().resolve("config.yml");
    Files.writeString(config, Files.readString(config).replace("every-minutes: 1", "every-minutes: 0"));
    assertTrue(StandInServer.line("xvote reload").contains("» Reloaded config.yml."));
    assertEquals(List.of(), reminded(skip(2400)));
  }
}
