package co.callavan.xvote.receiver;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * How many packets each sender is allowed in a minute.
 *
 * <p>IPv6 senders are counted per /64, everything else per address. Once many
 * senders are held, stale windows are swept out, at most once a second.
 */
final class RateLimiter {
  /** The window each count covers. */
  static final long WINDOW_MS = 60_000L;

  /** Above this many senders held, stale windows are swept. */
  static final int SWEEP_AT = 10_000;

  /** The least time between two sweeps. */
  static final long SWEEP_EVERY_MS = 1_000L;

  /** Packets allowed per sender per minute; zero or below turns the limit off. */
  private final int perMinute;

  private final ConcurrentHashMap<String, Window> windows = new ConcurrentHashMap<>();
  private final AtomicLong lastSweep = new AtomicLong();

  RateLimiter(final int perMinute) {
    this.perMinute = perMinute;
  }

  /** A sender's count in the current window. */
  private static final class Window {
    long start;
    int count;
  }

  /** The /64 prefix for an IPv6 address, or the whole address otherwise. */
  static String key(final InetAddress from) {
    // Only the first 8 bytes, 64 bits, are kept. They give 16 hex characters followed by /64, so
    // every address in one /64 shares a count.
    final byte[] raw = from.getAddress();
    if (from instanceof Inet6Address && raw.length == 16) {
      return HexFormat.of().formatHex(raw, 0, 8) + "/64";
    }
    return from.getHostAddress();
  }

  /** Count one packet and say whether it is within the limit. */
  boolean allow(final String from, final long now) {
    if (perMinute <= 0) return true;

    // Sweep out windows that have run out, once the map is large.
    if (windows.size() > SWEEP_AT) {
      final long last = lastSweep.get();
      // compareAndSet lets only one thread sweep in any second, even when several see the map over
      // the limit.
      if (now - last >= SWEEP_EVERY_MS && lastSweep.compareAndSet(last, now)) {
        windows.values().removeIf(window -> {
          // The window is read under its own lock, so a sweep never sees a start time that allow
          // is halfway through changing.
          synchronized (window) {
            return now - window.start >= WINDOW_MS;
          }
        });
      }
    }

    // The window resets and counts under its own lock.
    final Window window = windows.computeIfAbsent(from, key -> new Window());
    // A new window starts at 0, so its first packet always resets it and counts as 1. The window
    // runs from that first packet and does not slide.
    synchronized (window) {
      if (now - window.start >= WINDOW_MS) {
        window.start = now;
        window.count = 0;
      }
      // A refused packet still counts. With a limit of 30, the 30th packet passes and the 31st and
      // later are refused until the window runs out.
      return ++window.count <= perMinute;
    }
  }

  /** How many senders are counted right now. */
  int size() {
    return windows.size();
  }
}
