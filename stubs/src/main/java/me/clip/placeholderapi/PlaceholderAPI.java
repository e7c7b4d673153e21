// Stand-in for PlaceholderAPI: not the real plugin, only what xVote calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/** Fills placeholders in text from the registered expansions. */
public final class PlaceholderAPI {

  private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
  private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

  private PlaceholderAPI() {}

  /** The text with each {@code %identifier_params%} an expansion answers replaced. */
  public static String setPlaceholders(final OfflinePlayer player, final String text) {
    final Matcher matcher = PLACEHOLDER.matcher(text);
    final StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      final PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
      final String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
      matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    return matcher.appendTail(out).toString();
  }

  /** Called by {@link PlaceholderExpansion#register()}. */
  public static boolean register(final PlaceholderExpansion expansion) {
    return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
  }

  /** Called by {@link PlaceholderExpansion#unregister()}. */
  public static boolean unregister(final PlaceholderExpansion expansion) {
    return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
  }
}
