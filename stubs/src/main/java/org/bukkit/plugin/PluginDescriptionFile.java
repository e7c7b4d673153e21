// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** What a plugin's plugin.yml says: name, version, main class and soft dependencies. */
public final class PluginDescriptionFile implements PluginMeta {

  private final String name;
  private final String version;
  private final String main;
  private final List<String> softDepend;

  /** Reads plugin.yml. */
  public PluginDescriptionFile(final InputStream stream) throws InvalidDescriptionException {
    final Object loaded;
    try {
      loaded = new Yaml().load(stream);
    } catch (final RuntimeException bad) {
      throw new InvalidDescriptionException(bad, "plugin.yml isn't YAML");
    }
    if (!(loaded instanceof final Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
      throw new InvalidDescriptionException(null, "plugin.yml needs a name and a main");
    }
    // The name is taken as written, whereas Bukkit refuses names with characters beyond letters,
    // digits, spaces, underscores, dots and hyphens.
    this.name = map.get("name").toString();
    // A missing version becomes the text "null", whereas Bukkit refuses such a plugin.yml.
    this.version = String.valueOf(map.get("version"));
    this.main = map.get("main").toString();
    this.softDepend =
        map.get("softdepend") instanceof final List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
  }

  public PluginDescriptionFile(final String name, final String version, final String main) {
    this.name = name;
    this.version = version;
    this.main = main;
    this.softDepend = List.of();
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getVersion() {
    return this.version;
  }

  public String getMain() {
    return this.main;
  }

  public List<String> getSoftDepend() {
    return this.softDepend;
  }

  public String getFullName() {
    return this.name + " v" + this.version;
  }
}
