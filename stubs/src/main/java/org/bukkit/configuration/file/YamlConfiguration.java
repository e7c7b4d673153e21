// A stand-in for Bukkit's class of the same name, not the real thing: only what xVote and bStats use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration in YAML, read and written with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

  private final YamlConfigurationOptions options = new YamlConfigurationOptions();

  public YamlConfigurationOptions options() {
    return options;
  }

  @Override
  protected char pathSeparator() {
    return options.pathSeparator();
  }

  @Override
  public String saveToString() {
    final DumperOptions dump = new DumperOptions();
    dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    dump.setIndent(2);
    final Map<String, Object> values = toMap(options.copyDefaults());
    final StringBuilder out = new StringBuilder();
    if (!options.header().isEmpty()) {
      for (final String line : options.header().split("\n", -1)) {
        out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
      }
      out.append('\n');
    }
    // An empty configuration is an empty file, not "{}".
    if (!values.isEmpty()) out.append(new Yaml(dump).dump(values));
    return out.toString();
  }

  @Override
  public void loadFromString(final String contents) throws InvalidConfigurationException {
    final Object data;
    try {
      data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
    } catch (final YAMLException e) {
      throw new InvalidConfigurationException(e.getMessage(), e);
    }
    if (data != null && !(data instanceof Map)) {
      throw new InvalidConfigurationException("Top level is not a Map.");
    }
    for (final String key : new ArrayList<>(getKeys(false))) set(key, null);
    if (data != null) ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), value));
  }

  /** The file's configuration; a file that is missing or can't be read gives an empty one. */
  public static YamlConfiguration loadConfiguration(final File file) {
    final YamlConfiguration config = new YamlConfiguration();
    try {
      config.load(file);
    } catch (final FileNotFoundException missing) {
      // A missing file is an empty configuration.
    } catch (final IOException | InvalidConfigurationException e) {
      Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
    }
    return config;
  }
}
