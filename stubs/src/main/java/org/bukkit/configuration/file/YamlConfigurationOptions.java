// A stand-in for Bukkit's class of the same name, not the real thing: only what xVote and bStats use.
package org.bukkit.configuration.file;

/** How a {@link YamlConfiguration} splits paths and what it writes besides its values. */
public class YamlConfigurationOptions {

  private char pathSeparator = '.';
  private boolean copyDefaults;
  private String header = "";

  YamlConfigurationOptions() {}

  public char pathSeparator() {
    return pathSeparator;
  }

  /** The character paths are split on; {@code .} unless set. */
  public YamlConfigurationOptions pathSeparator(final char separator) {
    this.pathSeparator = separator;
    return this;
  }

  public boolean copyDefaults() {
    return copyDefaults;
  }

  /** Whether saving writes the defaults for paths that have no value. */
  public YamlConfigurationOptions copyDefaults(final boolean copy) {
    this.copyDefaults = copy;
    return this;
  }

  public String header() {
    return header;
  }

  /** Text written at the top of the file, each line as a {@code #} comment; empty for none. */
  public YamlConfigurationOptions header(final String text) {
    this.header = text == null ? "" : text;
    return this;
  }
}
