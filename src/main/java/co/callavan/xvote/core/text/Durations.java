package co.callavan.xvote.core.text;

import java.time.Duration;
import java.util.Locale;

/**
 * Parses durations a person actually writes — {@code 30m}, {@code 6h}, {@code 2w3d} — and turns them back into something readable.
 */
public final class Durations {

  private Durations() {}

  /**
   * A duration written as one or more count-unit pairs run together.
   *
   * @throws IllegalArgumentException naming the part it could not read
   */
  public static Duration parse(final String input) {
    // Lower case so "6H" reads like "6h".
    final String text = input.strip().toLowerCase(Locale.ROOT);
    if (text.isEmpty()) {
      throw new IllegalArgumentException("Give a time, such as 30m, 6h or 2w3d.");
    }

    double seconds = 0;
    for (int i = 0; i < text.length(); ) {
      final int digitsFrom = i;
      while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
      // Fails when a part has no digits ("m") or the text ends with no unit ("30").
      if (i == digitsFrom || i == text.length()) {
        throw new IllegalArgumentException(
            '"' + input + "\" isn't a time. Use a number then a unit: 30m, 6h, 2w3d.");
      }

      final double count;
      try {
        // Fractions are allowed, e.g. 1.5h is 5,400 s; digits with two dots fail here.
        count = Double.parseDouble(text.substring(digitsFrom, i));
      } catch (final NumberFormatException bad) {
        throw new IllegalArgumentException(
            '"' + input + "\" isn't a time. Use a number then a unit: 30m, 6h, 2w3d.");
      }

      // The pairs add up: 2w3d is 2 × 604,800 + 3 × 86,400 = 1,468,800 s.
      seconds += count * switch (text.charAt(i)) {
        case 'w' -> 60D * 60 * 24 * 7;
        case 'd' -> 60D * 60 * 24;
        case 'h' -> 60D * 60;
        case 'm' -> 60D;
        case 's' -> 1D;
        default -> throw new IllegalArgumentException(
            '"' + String.valueOf(text.charAt(i)) + "\" isn't a unit of time. Use w, d, h, m or s.");
      };
      i++;
    }

    // The limit is 100 years of 365 days, 3,153,600,000 s, checked against the total.
    if (seconds > 31_536_000D * 100) {
      throw new IllegalArgumentException('"' + input + "\" is more than 100 years.");
    }
    // Rounded to the nearest millisecond.
    return Duration.ofMillis(Math.round(seconds * 1000D));
  }

  /**
   * As compact as {@link #parse} reads: {@code 6h 5m}, not {@code 6:05:00}, with at most two adjacent units.
   */
  public static String format(final Duration duration) {
    // Negative durations show as 0s, and fractions of a second are dropped.
    long seconds = Math.max(0, duration.toSeconds());
    final long[] units = {604_800L, 86_400L, 3_600L, 60L, 1L};
    final char[] letters = {'w', 'd', 'h', 'm', 's'};

    final StringBuilder out = new StringBuilder();
    int used = 0;
    // At most two units, e.g. 90,061 s shows as 1d 1h, and the 1m 1s is dropped.
    for (int i = 0; i < units.length && used < 2; i++) {
      final long amount = seconds / units[i];
      if (amount <= 0) {
        if (used > 0) break; // only adjacent units, so 2w 0d 3h shows as 2w
        continue;
      }
      if (!out.isEmpty()) out.append(' ');
      out.append(amount).append(letters[i]);
      seconds -= amount * units[i];
      used++;
    }
    return out.isEmpty() ? "0s" : out.toString();
  }
}
