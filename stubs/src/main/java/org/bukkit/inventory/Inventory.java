// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots of items. */
public interface Inventory {

  /**
   * Adds the items, topping up like stacks first, each stack up to the item's max stack size.
   * What doesn't fit comes back by the argument's index. Like the real server, that is the
   * argument itself, and an argument that went in over several steps has its amount lowered.
   */
  HashMap<Integer, ItemStack> addItem(ItemStack... items);

  int getSize();

  /** The item in a slot, or null. */
  ItemStack getItem(int index);
}
