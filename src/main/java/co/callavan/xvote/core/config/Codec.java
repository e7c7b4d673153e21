package co.callavan.xvote.core.config;

/**
 * How a type is read from and written to the config. A type with a {@code public static} field
 * {@code CODEC} holding one can be a setting.
 */
public interface Codec<T> {

  /**
   * The value from what the YAML held.
   *
   * @throws IllegalArgumentException when the value is bad; its message says why, worded to follow
   *     the value, such as "isn't a sound name"
   */
  T decode(Object raw);

  /** What to write to the YAML for the value: text, a number or a boolean. */
  Object encode(T value);
}
