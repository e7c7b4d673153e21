// A stand-in for Bukkit's interface of the same name, not the real thing: only what xVote and bStats use.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: keys to values, where a value may be a section itself. A path
 * names a value through sections, its keys joined by the root's path separator ({@code a.b}).
 */
public interface ConfigurationSection {

  /** This section's keys, and with {@code deep} the paths of every value under it too. */
  Set<String> getKeys(boolean deep);

  /** Whether the path has a value, here or in the defaults. */
  boolean contains(String path);

  /** Whether the path has a value here, leaving the defaults out. */
  boolean isSet(String path);

  /** The value at the path, or its default, or null. */
  Object get(String path);

  /** The value at the path, or {@code def} when there is none. */
  Object get(String path, Object def);

  /** Sets the value at the path, making sections on the way; null removes it. */
  void set(String path, Object value);

  /** Makes an empty section at the path, over what was there. */
  ConfigurationSection createSection(String path);

  /** Makes a section at the path holding the map's entries, nested maps as sections. */
  ConfigurationSection createSection(String path, Map<?, ?> map);

  String getString(String path);

  String getString(String path, String def);

  int getInt(String path);

  int getInt(String path, int def);

  boolean getBoolean(String path, boolean def);

  /** The section at the path, or null when the path holds none. */
  ConfigurationSection getConfigurationSection(String path);

  boolean isConfigurationSection(String path);

  /** Sets the value the path gives when it has none of its own. */
  void addDefault(String path, Object value);
}
