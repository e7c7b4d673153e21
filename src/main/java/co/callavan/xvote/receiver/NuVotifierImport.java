package co.callavan.xvote.receiver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reading the keys and tokens out of a Votifier or NuVotifier folder.
 *
 * <p>The other plugin's folder is only read; what was read is written into
 * this plugin's own folder.
 */
public final class NuVotifierImport {
  /** Where another vote-list plugin writes, checked in this order. */
  static final List<String> FOLDERS = List.of("Votifier", "NuVotifier");

  private NuVotifierImport() {}

  /**
   * What another plugin had kept.
   *
   * @param folder where it was read
   * @param keys its key pair, or null if the folder has none
   * @param tokens its tokens, or null if config.yml holds none
   * @param host the host it listened on, or blank
   * @param port the port it listened on, or 0
   * @param v1 whether it took v1 votes
   */
  public record Found(
      Path folder, KeyPair keys, Tokens tokens, String host, int port, boolean v1) {}

  /**
   * The first folder with an rsa key pair or a config.yml, or null if there is
   * none.
   */
  public static Path find(final Path plugins) {
    // Votifier is checked before NuVotifier. The first folder that matches wins, even when both
    // exist.
    for (final String name : FOLDERS) {
      final Path folder = plugins.resolve(name);
      // Either keys or a config.yml is enough to choose a folder. Reading it can still fail if
      // neither yields anything.
      final boolean plausible =
          Keys.exist(folder.resolve("rsa")) || Files.isRegularFile(folder.resolve("config.yml"));
      if (plausible) return folder;
    }
    return null;
  }

  /** Read what another plugin kept; its files are not changed. */
  public static Found read(final Path folder) throws IOException {
    final Path keysFolder = folder.resolve("rsa");
    // A broken pair throws from Keys.load rather than being skipped.
    final KeyPair keys = Keys.exist(keysFolder) ? Keys.load(keysFolder) : null;

    Map<String, String> tokens = new LinkedHashMap<>();
    String host = "";
    int port = 0;
    // With no config.yml, v1 is taken as on.
    boolean v1 = true;

    final Path config = folder.resolve("config.yml");
    if (Files.isRegularFile(config)) {
      final YamlConfiguration yaml = Tokens.yaml();
      try {
        yaml.load(config.toFile());
      } catch (final InvalidConfigurationException e) {
        throw new IOException(
            "NuVotifier's config.yml isn't valid YAML: " + e.getMessage(), e);
      }
      tokens.putAll(Tokens.read(yaml.getConfigurationSection("tokens")));
      host = yaml.getString("host", "");
      port = yaml.getInt("port", 0);
      // v1 is on unless the config switches it off.
      v1 = !yaml.getBoolean("disable-v1-protocol", false);
    }

    // If there are neither keys nor tokens, there is nothing to import, so this fails instead of
    // writing an empty import.
    if (keys == null && tokens.isEmpty()) {
      throw new IOException(
          "NuVotifier's folder " + folder.getFileName() + " has no rsa keys and no tokens.");
    }
    // An empty token map is stored as null, and a missing host as empty text, matching the
    // record's rules.
    return new Found(
        folder,
        keys,
        tokens.isEmpty() ? null : Tokens.of(tokens),
        host == null ? "" : host,
        port,
        v1);
  }

  /** Write what was read into {@code into}, over what is there. */
  public static void write(final Found taken, final Path into) throws IOException {
    // Only the parts that were found are written. With no keys read, this plugin's own rsa folder
    // is left as it is.
    if (taken.keys() != null) {
      Keys.save(into.resolve("rsa"), taken.keys());
    }
    if (taken.tokens() != null) {
      taken.tokens().save(into);
    }
  }
}
