package co.callavan.xvote.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

class XenaPluginTest {

  /** Stands in for the vendor's site: every plug-in's newest version is 2.0.1. */
  private static HttpServer site;

  @BeforeAll
  static void start() throws IOException {
    StandInServer.start(Files.createTempDirectory("server"));
    // Port 0 lets the system choose a free port; tests read it back through
    // getAddress().getPort().
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The "/" context matches every path, so both the base URL and "/x/version" get the same
    // "2.0.1" body.
    site.createContext(
        "/",
        exchange -> {
          final byte[] body = "2.0.1\n".getBytes(StandardCharsets.UTF_8);
          // The exact byte count is sent as the content length before the body is written.
          exchange.sendResponseHeaders(200, body.length);
          exchange.getResponseBody().write(body);
          exchange.close();
        });
    site.start();
  }

  @AfterAll
  static void stop() {
    site.stop(0);
  }

  @Test
  void reloadKeepsDropsAndAddsModulesByName(@TempDir final Path plugins) throws IOException {
    final TestPlugin plugin = TestPlugin.enable("Reloading", "1.0", plugins);
    assertEquals(List.of("new a", "enable a", "new b", "enable b"), plugin.events);
    // Cleared so that the next assertion sees only what the edit and reload did.
    plugin.events.clear();

    // The edit replaces modules with [b, c]. The second callback is expected to receive null,
    // meaning nothing failed.
    plugin.editConfig(
        yaml -> {
          yaml.set("modules", List.of("b", "c"));
          return true;
        },
        failed -> assertNull(failed));
    // The staff command is named after the plug-in in lower case, as "/listing reload" below also
    // shows.
    assertTrue(StandInServer.line("reloading reload").toString().contains("Reloaded config.yml."));
    // Going from [a, b] to [b, c]: a is dropped and disabled, b is kept and untouched, and c is
    // made and enabled.
    assertEquals(List.of("disable a", "new c", "enable c"), plugin.events);

    plugin.events.clear();
    StandInServer.runOnMain(() -> { plugin.setEnabled(false); return null; });
    // Modules are disabled in the reverse of their running order, which is b then c.
    assertEquals(List.of("disable c", "disable b"), plugin.events);
  }

  @Test
  void staffCommandListsItsSubcommands(@TempDir final Path plugins) throws IOException {
    TestPlugin.enable("Listing", "1.0", plugins);
    // An unknown subcommand gets a usage line that lists reload.
    assertTrue(StandInServer.line("listing nope").toString().contains("Usage: /listing reload"));
  }

  @Test
  void updateCheckLogsANewerVersion(@TempDir final Path plugins) throws IOException {
    // updateSite is a mutable static, so it is pointed at the local site and restored in finally
    // for later tests.
    final String vendor = XenaPlugin.updateSite;
    XenaPlugin.updateSite = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    try {
      Files.createDirectories(plugins.resolve("Updating"));
      // Written before enable, because the default config leaves the update checker off.
      Files.writeString(
          plugins.resolve("Updating/config.yml"), "update-checker:\n  enabled: true\n");
      TestPlugin.enable("Updating", "2.0.0", plugins);
      StandInServer.waitFor("Updating 2.0.1 is out; this server runs 2.0.0.");
    } finally {
      XenaPlugin.updateSite = vendor;
    }
  }

  @Test
  void sameOrOlderVersionIsNotNewer() throws Exception {
    final URI address =
        URI.create("http://127.0.0.1:" + site.getAddress().getPort() + "/x/version");
    // The site answers 2.0.1, which is not newer than 2.0.1 and older than 2.1, so both calls give
    // null.
    assertNull(XenaPlugin.newerVersion(address, "2.0.1"));
    assertNull(XenaPlugin.newerVersion(address, "2.1"));
    // Parts compare as numbers, so 10 beats 9 and "1.10" is newer even though it sorts before
    // "1.9" as text.
    assertTrue(XenaPlugin.newer("1.10", "1.9.9-SNAPSHOT"));
  }
}
