/*
 * End-to-end tests of the vote receiver on a running test server. They cover v2 votes checked
 * against a service's own token or the default one, refusals for a wrong challenge or a long name,
 * and single-block RSA v1 votes and switching v1 off. They also cover tokens.yml keeping dotted
 * names with owner-only permissions, and /vote test with the receiver on or off. All tests share
 * one plug-in started once. Each test that changes tokens or config.yml restores them in finally,
 * so the tests don't depend on their order.
 */
package co.callavan.xvote.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.TestServer;
import co.callavan.xvote.XVote;

import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** Votifier v1 and v2 votes over TCP, tokens.yml, and /vote test. */
class ReceiverTest {

  /**
   * Shared by every test; started once in start().
   */
  private static XVote plugin;

  @BeforeAll
  static void start() {
    // Empty config text leaves every setting at its default, which includes listening on 0.0.0.0.
    plugin = TestServer.start("");
    StandInServer.waitFor("Listening for votes on 0.0.0.0:" + TestServer.port);
  }

  private static String send(final String service, final String name, final String token)
      throws IOException {
    // Returns null when the vote is accepted, or else the receiver's error text. nanoTime makes
    // each vote's timestamp differ.
    return VoteClient.sendV2("127.0.0.1", TestServer.port, token,
        new VoteClient.Vote(service, name, "1.2.3.4", Long.toString(System.nanoTime())), 5000);
  }

  private static String token(final String service) {
    // Reads through the receiver's current credentials, so it reflects any saveTokens made
    // earlier.
    return plugin.receiver().credentials().tokens().forService(service);
  }

  /** Edits config.yml and reloads, waiting for the receiver to say what it listens for. */
  private static void reload(final String from, final String to, final String waitFor)
      throws IOException {
    final var config = TestServer.data().resolve("config.yml");
    final String text = Files.readString(config);
    // Fails loudly if the text isn't there, rather than reloading an unchanged file and waiting
    // for a line that never comes.
    assertTrue(text.contains(from), from);
    Files.writeString(config, text.replace(from, to));
    // Cleared so that waitFor can't match a line from an earlier reload.
    StandInServer.clearOutput();
    StandInServer.line("xvote reload");
    StandInServer.waitFor(waitFor);
    StandInServer.settle();
  }

  @Test
  void v2VotesAreCheckedWithTheServiceTokenOrTheDefault() throws Exception {
    // Kept so that finally can put the original tokens back.
    final Tokens before = plugin.receiver().credentials().tokens();
    final String own = Protocol.newToken();
    plugin.receiver().saveTokens(before.with("ServiceA.org", own));
    try {
      // null means the vote was accepted, and the log line names the sender, service and version.
      assertNull(send("ServiceA.org", "Steve", own));
      StandInServer.waitFor("Vote for Steve from ServiceA.org (v2)");
      // A service without its own token is checked against the default one.
      assertNull(send("OtherList", "Alex", token("default")));
      StandInServer.waitFor("Vote for Alex from OtherList (v2)");
      // A service with its own token can't sign with the default.
      assertEquals("Signature is not valid (invalid token?)",
          send("ServiceA.org", "Steve", token("default")));
      StandInServer.waitFor("Refused a vote: A v2 vote from \"ServiceA.org\" was signed with a different token.");
      // Without a default, an unknown service is refused.
      plugin.receiver().saveTokens(Tokens.of(Map.of("ServiceA.org", own)));
      assertEquals("Unknown service 'OtherList'", send("OtherList", "Alex", own));
    } finally {
      plugin.receiver().saveTokens(before);
    }
  }

  @Test
  void v2RefusesAVoteForAnotherChallengeOrATooLongName() throws Exception {
    // A 17-character name is refused even though it is signed with a valid token.
    assertEquals("Username too long", send("OtherList", "A".repeat(17), token("default")));
    try (Socket socket = new Socket("127.0.0.1", TestServer.port)) {
      socket.setSoTimeout(5000);
      final var in = socket.getInputStream();
      final var greeting = new StringBuilder();
      // Reads the greeting up to the newline; it must take the form "VOTIFIER 2 <word>".
      for (int read = in.read(); read != '\n'; read = in.read()) greeting.append((char) read);
      assertTrue(greeting.toString().matches("VOTIFIER 2 \\w+"), greeting.toString());
      final JsonObject payload = new JsonObject();
      payload.addProperty("serviceName", "OtherList");
      payload.addProperty("username", "Steve");
      payload.addProperty("address", "1.2.3.4");
      payload.addProperty("timestamp", "1");
      // The HMAC below is correct, so the challenge is the only thing wrong with this vote.
      payload.addProperty("challenge", "not-the-one");
      final JsonObject envelope = new JsonObject();
      envelope.addProperty("payload", payload.toString());
      envelope.addProperty("signature", Base64.getEncoder().encodeToString(
          Protocol.hmac(token("default"), payload.toString())));
      final byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
      final var out = new DataOutputStream(socket.getOutputStream());
      // The frame is the magic short, then the body length as a short, then the JSON body.
      out.writeShort(Protocol.V2_MAGIC);
      out.writeShort(body.length);
      out.write(body);
      out.flush();
      // readAllBytes returns once the receiver closes the connection after replying.
      final String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(reply.startsWith("{\"status\":\"error\",\"cause\":\"CorruptedFrameException\","
          + "\"error\":\"Challenge is not valid\"}"), reply);
    }
  }

  @Test
  void v1VoteIsOneRsaBlockAndIsRefusedWhenV1IsOff() throws Exception {
    sendV1("ListV1", "Steve");
    StandInServer.waitFor("Vote for Steve from ListV1 (v1)");
    // Turns v1 off and waits for the receiver to report that it accepts only v2.
    reload("  v1: true", "  v1: false", "(Votifier v2 only)");
    try {
      sendV1("ListV1", "Alex");
      // The block now gets this refusal, and no vote line for Alex is logged.
      StandInServer.waitFor("This server only accepts well-formed Votifier v2 packets.");
      assertTrue(StandInServer.output().stream().noneMatch(line -> line.contains("Vote for Alex")));
    } finally {
      // Turns v1 back on for the other tests.
      reload("  v1: false", "  v1: true", "(Votifier v1 and v2)");
    }
  }

  private static void sendV1(final String service, final String name) throws Exception {
    // RSA with PKCS#1 v1.5 padding, using the public half of the key pair kept in the data
    // folder's rsa.
    final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, Keys.load(TestServer.data().resolve("rsa")).getPublic());
    // Lines are VOTE, service, name, address and a millisecond timestamp, each ending in a
    // newline, encoded as US-ASCII.
    final byte[] block = rsa.doFinal(("VOTE\n" + service + "\n" + name + "\n1.2.3.4\n"
        + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.US_ASCII));
    // RSA output is as long as the key's modulus, so this checks the key matches the block size
    // the receiver reads.
    assertEquals(Protocol.V1_BLOCK, block.length);
    try (Socket socket = new Socket("127.0.0.1", TestServer.port)) {
      // Sent raw with no length or magic, unlike a v2 frame.
      socket.getOutputStream().write(block);
      socket.getOutputStream().flush();
      socket.setSoTimeout(5000);
      // The receiver closes the connection once the vote is read.
      socket.getInputStream().readAllBytes();
    }
  }

  @Test
  void tokensKeepADottedServiceAndAreOwnerOnly() throws Exception {
    final Tokens before = plugin.receiver().credentials().tokens();
    try {
      plugin.receiver().saveTokens(before.with("PlanetMinecraft.com", "abc123"));
      final var file = TestServer.data().resolve(Tokens.FILE);
      // Only the owner may read or write the token file.
      assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
      // Loaded afresh from disk, so a dotted name that had been split into nested keys would not
      // be found below.
      final Tokens loaded = Tokens.loadOrCreate(TestServer.data()).tokens();
      assertEquals("abc123", loaded.forService("PlanetMinecraft.com"));
      assertEquals(before.forService("default"), loaded.forService("default"));
      // Only the full dotted name matches, so the part before the dot finds nothing.
      assertNull(loaded.forService("PlanetMinecraft"));
    } finally {
      plugin.receiver().saveTokens(before);
    }
  }

  @Test
  void voteTestGoesThroughTheReceiverOrStraightInWhenItIsOff() throws Exception {
    StandInServer.clearOutput();
    // The short name expands to PlanetMinecraft.com, and the vote goes through the receiver's own
    // port.
    StandInServer.line("vote test Tester planetminecraft");
    StandInServer.waitFor("Test vote for Tester from PlanetMinecraft.com stored through the receiver on port "
        + TestServer.port);
    StandInServer.line("vote test Tester planetminecraft");
    // The same player and service sent again is dropped as a repeat and not stored.
    StandInServer.waitFor("Test vote for Tester dropped as a repeat");
    // Switching this enabled flag to false turns the receiver off, as the next message shows.
    reload("count.\n  enabled: true", "count.\n  enabled: false", "Reloaded");
    try {
      // With no service given, the vote comes from "test" and is stored directly.
      StandInServer.line("vote test Tester2");
      StandInServer.waitFor("Test vote for Tester2 from test stored (the receiver is off).");
    } finally {
      // Turns the receiver back on and waits until it is listening again.
      reload("count.\n  enabled: false", "count.\n  enabled: true", "Listening for votes");
    }
  }
}
