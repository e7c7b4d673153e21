/*
 * Tests ConfigSpec through XVConfig's SPEC. The cases are a write-then-read round trip, falling
 * back to a key's default with a warning, filling in missing keys while keeping the user's values,
 * site entries taking unset values from a template, and comments written above their keys. Every
 * warning ends up in the warnings list. It is fed either by read's sink or by the logger that
 * log() builds for load.
 */
package co.callavan.xvote.core.config;

import static co.callavan.xvote.config.XVConfig.DEFAULTS;
import static co.callavan.xvote.config.XVConfig.SPEC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xvote.config.XVConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSpecTest {

  /**
   * JUnit gives each test a new empty folder.
   */
  @TempDir Path folder;

  /**
   * JUnit makes a new instance for each test, so this list starts empty every time.
   */
  private final List<String> warnings = new ArrayList<>();

  private XVConfig read(final String text) throws Exception {
    final YamlConfiguration yaml = new YamlConfiguration();
    yaml.loadFromString(text);
    // Reading from a string has no file name, so these warnings lack the "config.yml:" prefix that
    // load adds.
    return SPEC.read(yaml, warnings::add);
  }

  /** A logger that keeps what it is told in {@link #warnings}. */
  private Logger log() {
    final Logger log = Logger.getAnonymousLogger();
    // Records go only to the handler below and not to the console, so warnings holds exactly what
    // load logged.
    log.setUseParentHandlers(false);
    log.addHandler(new Handler() {
      @Override
      public void publish(final LogRecord record) {
        warnings.add(record.getMessage());
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    });
    return log;
  }

  @Test
  void defaultsWrittenReadBackEqual() throws Exception {
    assertEquals(DEFAULTS, read(SPEC.write(DEFAULTS)));
    assertEquals(List.of(), warnings);
  }

  @Test
  void wrongTypeTakesDefaultWithWarning() throws Exception {
    final Path file = folder.resolve("config.yml");
    Files.writeString(file, "receiver:\n  port: abc\n");
    // "abc" is not a whole number, so port falls back to its default of 8192, with one warning.
    assertEquals(8192, SPEC.load(file, log()).receiver().port());
    assertEquals(List.of("config.yml: receiver.port (\"abc\") isn't a whole number; using 8192."), warnings);
  }

  @Test
  void outOfRangeTakesDefaultWithWarning() throws Exception {
    // 70000 lies outside 1..65535, so the default 8192 is used instead.
    assertEquals(8192, read("receiver:\n  port: 70000\n").receiver().port());
    assertEquals(List.of("receiver.port (70000) isn't between 1 and 65535; using 8192."), warnings);
  }

  @Test
  void missingKeysAreAddedKeepingUserValues() throws Exception {
    final Path file = folder.resolve("config.yml");
    Files.writeString(file, "receiver:\n  port: 9000\n");
    // load rewrites the file. Reading it back shows port 9000 kept and the absent counting section
    // filled in with defaults.
    SPEC.load(file, log());
    final XVConfig written = read(Files.readString(file));
    assertEquals(9000, written.receiver().port());
    assertEquals(DEFAULTS.counting(), written.counting());
  }

  @Test
  void siteEntryTakesTemplateForWhatItLeavesOut() throws Exception {
    // The entry sets only service, so cooldownHours comes from the template as 24.
    final XVConfig.Site site = read("sites:\n  example:\n    service: Example.com\n").sites().get("example");
    assertEquals("Example.com", site.service());
    assertEquals(24, site.cooldownHours());
  }

  @Test
  void commentIsWrittenAboveItsKey() {
    // The comment sits on its own line at the key's indent, directly above the key.
    assertTrue(SPEC.write(DEFAULTS).contains(
        "  # The address to listen on. 0.0.0.0 is every address the machine has.\n  host: 0.0.0.0\n"));
  }
}
