package co.callavan.xvote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.server.StandInServer;

/**
 * xVote enabled on the in-process stand-in server, as the server itself enables it. Each test
 * class runs in a JVM of its own (see the pom), so each starts its own server with its own config.
 */
public final class TestServer {
  /** The server folder; xVote's data folder is plugins/xVote in it. */
  public static Path folder;

  /** The port the receiver listens on. */
  public static int port;

  private TestServer() {}

  /**
   * Starts the server with config.yml holding {@code yaml} (missing keys take their defaults), the
   * receiver on a free port and the update check off, then enables xVote.
   */
  public static XVote start(final String yaml) {
    try {
      folder = Files.createTempDirectory("server");
      try (ServerSocket free = new ServerSocket(0)) {
        port = free.getLocalPort();
      }
      final Path data = Files.createDirectories(folder.resolve("plugins/xVote"));
      final String receiver = "receiver:\n  port: " + port + "\n";
      Files.writeString(
          data.resolve("config.yml"),
          (yaml.contains("receiver:\n") ? yaml.replace("receiver:\n", receiver) : yaml + "\n" + receiver)
              + "update-checker:\n  enabled: false\n");
      StandInServer.start(folder);
      return (XVote) StandInServer.enableFromClasspath();
    } catch (final IOException failed) {
      throw new UncheckedIOException(failed);
    }
  }

  /** The data folder. */
  public static Path data() {
    return folder.resolve("plugins/xVote");
  }
}
