package co.callavan.xvote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.receiver.VoteClient;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.StandInServer;

/** NuVotifier's keys, tokens and port taken over at the first start and by command. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NuVotifierTest {

  /**
   * The NuVotifier folder that the tests rewrite and delete files from.
   */
  private static Path votifier;
  /**
   * The first key pair, used to encrypt the v1 vote after the first start.
   */
  private static KeyPair keys;
  /**
   * NuVotifier's port; test 2 reassigns it, so later checks compare with the newest layout's port.
   */
  private static int port;

  /**
   * NuVotifier gets one free port and xVote's own config another, so a takeover shows as xVote
   * moving to NuVotifier's port. TestServer.folder is set directly because TestServer.start would
   * make a fresh folder, and TestServer.data() must resolve inside this one.
   */
  @BeforeAll
  static void startWithNuVotifierBeside() throws Exception {
    // The fixture starts at once, so this lays out plugins/Votifier before starting, as it does.
    TestServer.folder = Files.createTempDirectory("server");
    votifier = TestServer.folder.resolve("plugins/Votifier");
    keys = nuVotifier(votifier, "tok-first", port = freePort(), false);
    Files.createDirectories(TestServer.data());
    Files.writeString(TestServer.data().resolve("config.yml"),
        "receiver:\n  port: " + freePort() + "\nupdate-checker:\n  enabled: false\n");
    StandInServer.start(TestServer.folder);
    StandInServer.enableFromClasspath();
  }

  @Test
  @Order(1)
  void firstStartTakesOverKeysTokensAndPort() throws Exception {
    StandInServer.waitFor("Took over NuVotifier's keys and tokens from plugins/Votifier");
    // The Base64 text is compared as stored, so the copy must match NuVotifier's file exactly.
    assertEquals(Files.readString(votifier.resolve("rsa/public.key")),
        Files.readString(TestServer.data().resolve("rsa/public.key")));
    // config.yml now holds NuVotifier's port instead of the free port written during setup.
    assertTrue(Files.readString(TestServer.data().resolve("config.yml")).contains("port: " + port));
    StandInServer.waitFor("Listening for votes on 0.0.0.0:" + port + " (Votifier v1 and v2)");
    // A null result is what the test takes as an accepted vote; the token is NuVotifier's
    // tokens.default value.
    assertNull(VoteClient.sendV2("127.0.0.1", port, "tok-first",
        new VoteClient.Vote("TopList", "Steve", "1.2.3.4", "1"), 5000));
    // The v1 payload has lines VOTE, service, player, address and timestamp, encrypted with the
    // first public key. Only the matching private key can decrypt it, so this shows the private
    // key was taken over as well.
    sendV1(port, keys, "VOTE\nOldList\nAlex\n1.2.3.4\n2\n");
    StandInServer.waitFor("Vote for Alex from OldList (v1)");
  }

  @Test
  @Order(2)
  void importCommandBacksUpWritesConfigAndReloads() throws Exception {
    // New keys, a new token and a new port with v1 off, written over the same folder while the
    // server runs.
    final KeyPair second = nuVotifier(votifier, "tok-second", port = freePort(), true);
    StandInServer.clearOutput();
    StandInServer.line("xvote import nuvotifier");
    // The count reads 1 because the layout holds only the default token.
    StandInServer.waitFor("Took over NuVotifier's setup from plugins/Votifier: its keys, 1 tokens, port " + port);
    // "v2 only" follows from disable-v1-protocol: true in the new layout.
    StandInServer.waitFor("Listening for votes on 0.0.0.0:" + port + " (Votifier v2 only)");
    StandInServer.waitFor("Reloaded config.yml.");
    try (var files = Files.list(TestServer.data())) {
      // Counts every such backup in the data folder, including any left from the first start.
      assertEquals(2, files.filter(f -> f.getFileName().toString().contains(".before-import-")).count());
    }
    final String config = Files.readString(TestServer.data().resolve("config.yml"));
    // v1: false mirrors NuVotifier's disable-v1-protocol: true.
    assertTrue(config.contains("port: " + port) && config.contains("v1: false"), config);
    assertEquals(Base64.getEncoder().encodeToString(second.getPublic().getEncoded()),
        Files.readString(TestServer.data().resolve("rsa/public.key")));
    assertNull(VoteClient.sendV2("127.0.0.1", port, "tok-second",
        new VoteClient.Vote("TopList", "Steve", "1.2.3.4", "3"), 5000));
  }

  @Test
  @Order(3)
  void importRefusesAFolderWithNothingToTakeOver() throws Exception {
    // A config with only a port and no tokens, plus the deleted public key, leaves nothing to take
    // over.
    Files.writeString(votifier.resolve("config.yml"), "port: 1\n");
    Files.delete(votifier.resolve("rsa/public.key"));
    StandInServer.line("xvote import nuvotifier");
    StandInServer.waitFor("Couldn't take over NuVotifier's setup: NuVotifier's folder Votifier has no rsa keys and no tokens.");
    // With config.yml gone too, the folder no longer counts as a NuVotifier folder, so the message
    // changes.
    Files.delete(votifier.resolve("config.yml"));
    StandInServer.line("xvote import nuvotifier");
    StandInServer.waitFor("There's no NuVotifier folder (plugins/Votifier) with keys or a config to take over.");
  }

  /** Lays out a NuVotifier folder: Base64 X.509/PKCS#8 keys in rsa/, and config.yml. */
  private static KeyPair nuVotifier(Path folder, String token, int port, boolean noV1) throws Exception {
    final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // With a 2048-bit key, one PKCS#1 v1.5 block carries at most 256 - 11 = 245 bytes of vote.
    generator.initialize(2048);
    final KeyPair pair = generator.generateKeyPair();
    Files.createDirectories(folder.resolve("rsa"));
    final Base64.Encoder base64 = Base64.getEncoder();
    Files.writeString(folder.resolve("rsa/public.key"), base64.encodeToString(pair.getPublic().getEncoded()));
    Files.writeString(folder.resolve("rsa/private.key"), base64.encodeToString(pair.getPrivate().getEncoded()));
    // NuVotifier's own config layout; the token is stored under tokens.default.
    Files.writeString(folder.resolve("config.yml"), "host: 0.0.0.0\nport: " + port
        + "\ndisable-v1-protocol: " + noV1 + "\ntokens:\n  default: " + token + "\n");
    return pair;
  }

  /** A Votifier v1 vote: one RSA block to the public key. */
  static void sendV1(int port, KeyPair keys, String vote) throws Exception {
    final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    // Rebuilds the public key from its X.509 encoding, the same form that rsa/public.key stores.
    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(keys.getPublic().getEncoded())));
    try (Socket socket = new Socket("127.0.0.1", port)) {
      // A v1 server speaks first, so the greeting is read before anything is written; one read
      // returns as soon as any bytes arrive.
      socket.getInputStream().read(new byte[64]); // the greeting
      final OutputStream out = socket.getOutputStream();
      // A single doFinal gives one 256-byte block for a 2048-bit key.
      out.write(rsa.doFinal(vote.getBytes(StandardCharsets.UTF_8)));
      out.flush();
    }
  }

  private static int freePort() throws Exception {
    // Port 0 lets the operating system pick a free port, which is released when the socket closes
    // so the server under test can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }
}
