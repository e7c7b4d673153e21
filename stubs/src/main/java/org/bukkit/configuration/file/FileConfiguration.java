// A stand-in for Bukkit's class of the same name, not the real thing: only what xVote and bStats use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and written to text, in UTF-8. */
public abstract class FileConfiguration extends MemorySection {

  /** The whole configuration as text. */
  public abstract String saveToString();

  /** Replaces this configuration's values with those in the text. */
  public abstract void loadFromString(String contents) throws InvalidConfigurationException;

  /** Writes the configuration to the file, making its folder if needed. */
  public void save(final File file) throws IOException {
    final Path parent = file.toPath().toAbsolutePath().getParent();
    if (parent != null) Files.createDirectories(parent);
    Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
  }

  /** Reads the file, replacing this configuration's values. */
  public void load(final File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
    try (InputStream in = new FileInputStream(file)) {
      loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
