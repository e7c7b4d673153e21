package co.callavan.xvote.core.text;

import co.callavan.xvote.core.config.Codec;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

/**
 * A sound a message can be given: {@code block.ender_chest.open 1 1.5}, or nothing at all.
 *
 * <p>
 * The whole of it is written with its volume and pitch, or left {@link #NONE silent}.
 */
public final class SoundEffect {

  /** The silence a message gets when it is given no sound. */
  public static final SoundEffect NONE = new SoundEffect("", null);

  /**
   * Decoding goes through toString, so a value the config read as a number still parses; encoding
   * writes the text back as given.
   */
  public static final Codec<SoundEffect> CODEC = new Codec<>() {

    @Override
    public SoundEffect decode(final Object value) {
      return SoundEffect.parse(value.toString());
    }

    @Override
    public Object encode(final SoundEffect effect) {
      return effect.text;
    }
  };

  private final String text;
  private final Sound sound;

  private SoundEffect(final String text, final Sound sound) {
    this.text = text;
    this.sound = sound;
  }

  /** A sound name, optionally followed by a volume and a pitch; blank is {@link #NONE silent}. */
  public static SoundEffect parse(final String text) {
    // A blank string splits to one empty element, which is why the first part is checked for
    // empty.
    final String[] parts = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
    if (parts[0].isEmpty()) return SoundEffect.NONE;
    // More than three parts is an error, not something ignored.
    if (parts.length > 3) {
      throw new IllegalArgumentException("should be a sound name, then optionally a volume and a pitch");
    }

    final Key key;
    try {
      // A name without a namespace gets the minecraft namespace; it was lowered first because keys
      // must be lower case.
      key = Key.key(parts[0]);
    } catch (final InvalidKeyException bad) {
      throw new IllegalArgumentException("isn't a sound name, such as block.ender_chest.open");
    }

    // Volume and pitch default to 1.
    final float volume = parts.length > 1 ? SoundEffect.number(parts[1], 0f, 10f, "a volume from 0 to 10") : 1f;
    // Pitch runs from 0.5 to 2, e.g. "block.ender_chest.open 1 1.5" plays at volume 1 and pitch
    // 1.5.
    final float pitch = parts.length > 2 ? SoundEffect.number(parts[2], 0.5f, 2f, "a pitch from 0.5 to 2") : 1f;
    // The text is kept trimmed but not lower-cased, so equality and encoding follow the input's
    // case; the source is always BLOCK.
    return new SoundEffect(text.trim(), Sound.sound(key, Sound.Source.BLOCK, volume, pitch));
  }

  private static float number(final String part, final float min, final float max, final String wanted) {
    try {
      final float value = Float.parseFloat(part);
      // NaN fails both comparisons and is rejected like an out-of-range number.
      if (value >= min && value <= max) return value;
    } catch (final NumberFormatException ignored) {
      // Not a number: answered by the exception below.
    }
    throw new IllegalArgumentException("should have " + wanted + " after the name");
  }

  /**
   * Whether the sound exists in the server's own sound registry.
   *
   * <p>
   * A server that cannot check is trusted rather than told a sound is missing.
   */
  public boolean isKnown() {
    // Silence counts as known.
    if (this.sound == null) return true;
    try {
      return RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT).get(this.sound.name()) != null;
    } catch (final RuntimeException | LinkageError cannotCheck) {
      return true;
    }
  }

  public boolean isNone() {
    return this.sound == null;
  }

  public void play(final Audience audience) {
    if (this.sound != null) audience.playSound(this.sound, Sound.Emitter.self());
  }

  /**
   * Plays the sound on the given source instead of its own.
   */
  public void play(final Audience audience, final Sound.Source source) {
    if (this.sound != null) {
      // Key, volume and pitch are copied; only the source changes.
      audience.playSound(Sound.sound(this.sound).source(source).build(), Sound.Emitter.self());
    }
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof final SoundEffect that && this.text.equals(that.text);
  }

  @Override
  public int hashCode() {
    return this.text.hashCode();
  }

  @Override
  public String toString() {
    return this.text;
  }
}
