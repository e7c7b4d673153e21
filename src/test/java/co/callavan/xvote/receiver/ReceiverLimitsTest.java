package co.callavan.xvote.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.TestServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The receiver's limits, each refusal logged once until the next reload. */
class ReceiverLimitsTest {

  private static final String PER_IP = "An address had more than 2 connections open at once";
  private static final String FULL = "More than 3 votes arrived at once";
  private static final String RATE = "An address connected more than 4 times in a minute";
  private static final String SLOW = "A connection sent too little, too slowly";

  /** A connection from 127.0.0.{@code from}; its greeting read when it is let in. */
  private static Socket connect(final int from) throws IOException {
    final Socket socket = new Socket(InetAddress.getLoopbackAddress(), TestServer.port,
        InetAddress.getByName("127.0.0." + from), 0);
    socket.setSoTimeout(5000);
    return socket;
  }

  /** Whether the receiver greeted the connection rather than closing it at once. */
  private static boolean greeted(final Socket socket) throws IOException {
    final InputStream in = socket.getInputStream();
    try {
      return in.read() == 'V';
    } catch (final java.net.SocketException reset) {
      return false;
    }
  }

  private static long logged(final String text) {
    return StandInServer.output().stream().filter(line -> line.contains(text)).count();
  }

  @Test
  void limitsTurnConnectionsAwayAndSayEachOnce() throws Exception {
    TestServer.start("receiver:\n  per-ip-connections: 0\n  timeout-seconds: 1\n  per-ip-per-minute: 4\n");
    StandInServer.waitFor("Listening for votes");
    // Per minute: 127.0.0.5 gets four connections, then is turned away.
    assertEquals(4, burst(5, 6));
    StandInServer.waitFor(RATE);
    assertEquals(1, logged(RATE));

    // Timeouts: one that says nothing is closed quietly, those that stall mid-vote are answered.
    try (Socket silent = connect(6); Socket stalled = connect(7); Socket again = connect(8)) {
      for (final Socket socket : List.of(stalled, again)) {
        socket.getOutputStream().write(new byte[] {0x73, 0x3A});
      }
      for (final Socket socket : List.of(stalled, again)) {
        final String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply.contains("\"cause\":\"ReadTimeoutException\""), reply);
      }
      assertTrue(greeted(silent));
      silent.getInputStream().readAllBytes();
    }
    assertEquals(1, logged(SLOW));

    // A reload that changes the receiver's settings makes it again, and its refusals are told anew.
    final var config = TestServer.data().resolve("config.yml");
    Files.writeString(config, Files.readString(config)
        .replace("max-connections: 256", "max-connections: 3")
        .replace("per-ip-connections: 0", "per-ip-connections: 2"));
    StandInServer.clearOutput();
    StandInServer.line("xvote reload");
    StandInServer.waitFor("Listening for votes");
    final List<Socket> held = new ArrayList<>();
    try {
      // Per address: two open from 127.0.0.2, the third and fourth turned away.
      held.add(connect(2));
      held.add(connect(2));
      for (final Socket socket : held) assertTrue(greeted(socket));
      for (int i = 0; i < 2; i++) {
        try (Socket extra = connect(2)) {
          assertFalse(greeted(extra));
        }
      }
      // In all: a third from another address fills the slots; more are turned away.
      held.add(connect(3));
      assertTrue(greeted(held.get(2)));
      for (int i = 0; i < 2; i++) {
        try (Socket extra = connect(4)) {
          assertFalse(greeted(extra));
        }
      }
    } finally {
      for (final Socket socket : held) socket.close();
    }
    burst(5, 6);
    StandInServer.waitFor(RATE);
    assertEquals(1, logged(PER_IP));
    assertEquals(1, logged(FULL));
    assertEquals(1, logged(RATE));

    // A reload that changes nothing keeps the receiver, and its refusals are told anew too.
    StandInServer.clearOutput();
    StandInServer.line("xvote reload");
    StandInServer.settle();
    assertEquals(0, burst(5, 2));
    StandInServer.waitFor(RATE);
    assertEquals(1, logged(RATE));
  }

  /** Connects {@code times} times from 127.0.0.{@code from}; how many were greeted. */
  private static int burst(final int from, final int times) throws IOException {
    int greeted = 0;
    for (int i = 0; i < times; i++) {
      try (Socket socket = connect(from)) {
        if (greeted(socket)) greeted++;
      }
    }
    return greeted;
  }
}
