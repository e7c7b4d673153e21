// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.inventory;

/** Makes items. */
public interface ItemFactory {

  /**
   * An item as /give writes it: {@code diamond}, {@code minecraft:diamond},
   * {@code diamond_sword[enchantments={sharpness:3}]}.
   *
   * @throws IllegalArgumentException when it names no item
   */
  ItemStack createItemStack(String input);
}
