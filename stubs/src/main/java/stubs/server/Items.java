// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;

/** Reads items as /give writes them, over the small {@link Material} list. */
final class Items implements ItemFactory {

  private static final Pattern ITEM = Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(\\[.*])?");

  @Override
  public ItemStack createItemStack(final String input) {
    final Matcher matcher = ITEM.matcher(input);
    if (!matcher.matches()) throw new IllegalArgumentException("Could not parse ItemStack: " + input);
    final Material type;
    try {
      type = Material.valueOf(matcher.group(1).toUpperCase(Locale.ROOT));
    } catch (final IllegalArgumentException unknown) {
      throw new IllegalArgumentException("Unknown item 'minecraft:" + matcher.group(1) + "'");
    }
    return new ItemStack(type, 1, matcher.group(2));
  }
}
