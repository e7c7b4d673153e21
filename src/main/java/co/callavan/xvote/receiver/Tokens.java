package co.callavan.xvote.receiver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The Votifier v2 tokens, by the service name lists send, kept in {@code tokens.yml} under
 * {@code tokens:}.
 *
 * <p>Immutable: {@link #with} gives a new set.
 */
public final class Tokens {
  /** The file the tokens go in. */
  static final String FILE = "tokens.yml";

  /** The service a list without a token of its own is checked against. */
  static final String DEFAULT = "default";

  private final Map<String, String> tokens;

  private Tokens(final Map<String, String> tokens) {
    this.tokens = Collections.unmodifiableMap(new LinkedHashMap<>(tokens));
  }

  /** Tokens from a map of service to token. */
  public static Tokens of(final Map<String, String> tokens) {
    return new Tokens(tokens);
  }

  /** The service's token, or null when it has none. */
  public String forService(final String service) {
    return tokens.get(service);
  }

  /** Every token, by service. */
  public Map<String, String> all() {
    return tokens;
  }

  /** These tokens with {@code service}'s set to {@code token}. */
  public Tokens with(final String service, final String token) {
    final Map<String, String> next = new LinkedHashMap<>(tokens);
    next.put(service, token);
    return new Tokens(next);
  }

  /** Writes tokens.yml in {@code folder}, readable by its owner only. */
  public void save(final Path folder) throws IOException {
    final YamlConfiguration yaml = yaml();
    yaml.createSection("tokens", tokens);
    Files.createDirectories(folder);
    Secrets.write(folder.resolve(FILE), yaml.saveToString());
  }

  /** What {@link #loadOrCreate} found, and whether it had to make a token. */
  public record Loaded(Tokens tokens, boolean created) {}

  /**
   * Reads tokens.yml in {@code folder}. With no token there, one is made for {@code default}
   * and saved.
   *
   * @throws IOException when the file can't be read or isn't valid YAML
   */
  public static Loaded loadOrCreate(final Path folder) throws IOException {
    final Path file = folder.resolve(FILE);
    Map<String, String> found = Map.of();
    if (Files.exists(file)) {
      final YamlConfiguration yaml = yaml();
      try {
        yaml.load(file.toFile());
      } catch (final InvalidConfigurationException e) {
        throw new IOException(FILE + " isn't valid YAML: " + e.getMessage(), e);
      }
      found = read(yaml.getConfigurationSection("tokens"));
    }
    if (!found.isEmpty()) {
      return new Loaded(of(found), false);
    }
    final Tokens made = of(Map.of(DEFAULT, Protocol.newToken()));
    made.save(folder);
    return new Loaded(made, true);
  }

  /**
   * A YAML document whose paths don't split on dots, so a service such as
   * {@code PlanetMinecraft.com} stays one key.
   */
  public static YamlConfiguration yaml() {
    final YamlConfiguration yaml = new YamlConfiguration();
    yaml.options().pathSeparator('/');
    return yaml;
  }

  /** The tokens in a {@code tokens:} section, by service; none for a null section. */
  public static Map<String, String> read(final ConfigurationSection section) {
    final Map<String, String> out = new LinkedHashMap<>();
    if (section == null) {
      return out;
    }
    for (final String service : section.getKeys(false)) {
      final String token = section.getString(service);
      if (token != null) {
        out.put(service, token);
      }
    }
    return out;
  }
}
