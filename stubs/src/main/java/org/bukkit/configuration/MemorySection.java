// A stand-in for Bukkit's class of the same name, not the real thing: only what xVote and bStats use.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory, in the order its keys were set. */
public class MemorySection implements ConfigurationSection {

  private final Map<String, Object> values = new LinkedHashMap<>();
  /** The top section, which knows the path separator and holds the defaults. */
  private final MemorySection root;
  /** This section's path from the root; empty for the root. */
  private final String path;
  /** The defaults, on the root only; made by the first addDefault. */
  private MemorySection defaults;

  /** A root section. */
  protected MemorySection() {
    this.root = this;
    this.path = "";
  }

  private MemorySection(final MemorySection root, final String path) {
    this.root = root;
    this.path = path;
  }

  /** The character paths are split on; the root's answer is used for its whole tree. */
  protected char pathSeparator() {
    return '.';
  }

  private char separator() {
    return root.pathSeparator();
  }

  /** The section holding the path's last key, made on the way with {@code create}; else null if missing. */
  private MemorySection holder(final String path, final boolean create) {
    MemorySection at = this;
    int start = 0;
    int end;
    while ((end = path.indexOf(separator(), start)) >= 0) {
      final String key = path.substring(start, end);
      Object child = at.values.get(key);
      if (!(child instanceof MemorySection)) {
        if (!create) return null;
        child = at.child(key);
      }
      at = (MemorySection) child;
      start = end + 1;
    }
    return at;
  }

  private String lastKey(final String path) {
    return path.substring(path.lastIndexOf(separator()) + 1);
  }

  private MemorySection child(final String key) {
    final MemorySection section = new MemorySection(root, path.isEmpty() ? key : path + separator() + key);
    values.put(key, section);
    return section;
  }

  /**
   * Keys of the defaults never show up here; Bukkit's MemorySection adds them when copyDefaults is
   * on, and this stub has no such option.
   */
  @Override
  public Set<String> getKeys(final boolean deep) {
    final Set<String> keys = new LinkedHashSet<>();
    values.forEach((key, value) -> {
      keys.add(key);
      if (deep && value instanceof final MemorySection section) {
        section.getKeys(true).forEach(under -> keys.add(key + separator() + under));
      }
    });
    return keys;
  }

  @Override
  public boolean contains(final String path) {
    return get(path) != null;
  }

  @Override
  public boolean isSet(final String path) {
    return get(path, null) != null;
  }

  /**
   * An empty path finds no value here, whereas Bukkit's MemorySection answers the section itself.
   */
  @Override
  public Object get(final String path) {
    final MemorySection defaults = root.defaults;
    final Object def = defaults == null ? null
        : defaults.get(this.path.isEmpty() ? path : this.path + separator() + path, null);
    return get(path, def);
  }

  @Override
  public Object get(final String path, final Object def) {
    final MemorySection holder = holder(path, false);
    final Object value = holder == null ? null : holder.values.get(lastKey(path));
    return value == null ? def : value;
  }

  @Override
  public void set(final String path, final Object value) {
    final MemorySection holder = holder(path, value != null);
    if (holder == null) return;
    final String key = lastKey(path);
    if (value == null) {
      holder.values.remove(key);
    } else if (value instanceof final Map<?, ?> map) {
      // Here a Map value becomes a section; Bukkit's set stores a map as it is.
      holder.createSection(key, map);
    } else {
      holder.values.put(key, value);
    }
  }

  @Override
  public ConfigurationSection createSection(final String path) {
    return holder(path, true).child(lastKey(path));
  }

  @Override
  public ConfigurationSection createSection(final String path, final Map<?, ?> map) {
    final ConfigurationSection section = createSection(path);
    map.forEach((key, value) -> section.set(String.valueOf(key), value));
    return section;
  }

  @Override
  public String getString(final String path) {
    final Object value = get(path);
    return value == null ? null : value.toString();
  }

  @Override
  public String getString(final String path, final String def) {
    final Object value = get(path, def);
    return value == null ? null : value.toString();
  }

  @Override
  public int getInt(final String path) {
    return get(path) instanceof final Number number ? number.intValue() : 0;
  }

  @Override
  public int getInt(final String path, final int def) {
    return get(path, def) instanceof final Number number ? number.intValue() : def;
  }

  @Override
  public boolean getBoolean(final String path, final boolean def) {
    return get(path, def) instanceof final Boolean bool ? bool : def;
  }

  @Override
  public ConfigurationSection getConfigurationSection(final String path) {
    // When only the defaults hold a section at the path, this returns the defaults' own section;
    // Bukkit instead makes a new section at that path in this configuration.
    return get(path) instanceof final ConfigurationSection section ? section : null;
  }

  @Override
  public boolean isConfigurationSection(final String path) {
    return get(path) instanceof ConfigurationSection;
  }

  @Override
  public void addDefault(final String path, final Object value) {
    if (root.defaults == null) root.defaults = new MemorySection(root, "");
    root.defaults.set(this.path.isEmpty() ? path : this.path + separator() + path, value);
  }

  /**
   * This section as plain maps and lists, for writing out; with {@code withDefaults}, the defaults
   * fill in what it doesn't set.
   */
  protected Map<String, Object> toMap(final boolean withDefaults) {
    final Map<String, Object> out = withDefaults && root.defaults != null
        ? root.defaults.toMap(false) : new LinkedHashMap<>();
    overlay(out, plain(this));
    return out;
  }

  @SuppressWarnings("unchecked")
  private static void overlay(final Map<String, Object> into, final Map<String, Object> from) {
    from.forEach((key, value) -> {
      if (value instanceof final Map<?, ?> map && into.get(key) instanceof final Map<?, ?> under) {
        overlay((Map<String, Object>) under, (Map<String, Object>) map);
      } else {
        into.put(key, value);
      }
    });
  }

  private static Map<String, Object> plain(final MemorySection section) {
    final Map<String, Object> out = new LinkedHashMap<>();
    section.values.forEach((key, value) -> out.put(key, plain(value)));
    return out;
  }

  private static Object plain(final Object value) {
    if (value instanceof final MemorySection section) return plain(section);
    if (value instanceof final List<?> list) {
      final List<Object> out = new ArrayList<>();
      list.forEach(item -> out.add(plain(item)));
      return out;
    }
    return value;
  }
}
