// Stand-in server: not Paper, a plain host that runs plugin jars for xVote's runs and tests.
package stubs.server;

import java.util.HashMap;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 slots. */
final class Slots implements PlayerInventory {

  /**
   * Holds only the 36 storage slots, so getSize gives 36, whereas Paper's player inventory also
   * counts armour and off-hand slots and gives 41.
   */
  private final ItemStack[] slots = new ItemStack[36];

  /** Adds like the real server: into a like stack that isn't full, else an empty slot, until done. */
  @Override
  public synchronized HashMap<Integer, ItemStack> addItem(final ItemStack... items) {
    final HashMap<Integer, ItemStack> leftover = new HashMap<>();
    for (int i = 0; i < items.length; i++) {
      final ItemStack item = items[i];
      while (true) {
        final int partial = this.firstPartial(item);
        if (partial < 0) {
          final int free = this.firstEmpty();
          if (free < 0) {
            leftover.put(i, item);
            break;
          }
          final ItemStack placed = item.clone();
          if (item.getAmount() <= item.getMaxStackSize()) {
            this.slots[free] = placed;
            break;
          }
          placed.setAmount(item.getMaxStackSize());
          this.slots[free] = placed;
          item.setAmount(item.getAmount() - item.getMaxStackSize());
        } else {
          final ItemStack there = this.slots[partial];
          final int total = item.getAmount() + there.getAmount();
          if (total <= there.getMaxStackSize()) {
            there.setAmount(total);
            break;
          }
          there.setAmount(there.getMaxStackSize());
          item.setAmount(total - there.getMaxStackSize());
        }
      }
    }
    return leftover;
  }

  private int firstPartial(final ItemStack item) {
    for (int slot = 0; slot < this.slots.length; slot++) {
      final ItemStack there = this.slots[slot];
      if (there != null && there.isSimilar(item) && there.getAmount() < there.getMaxStackSize()) return slot;
    }
    return -1;
  }

  private int firstEmpty() {
    for (int slot = 0; slot < this.slots.length; slot++) {
      if (this.slots[slot] == null) return slot;
    }
    return -1;
  }

  @Override
  public int getSize() {
    return this.slots.length;
  }

  @Override
  public synchronized ItemStack getItem(final int index) {
    // Returns a copy, so changing it leaves the slot alone, unlike Paper, whose getItem gives a
    // stack backed by the slot.
    return this.slots[index] == null ? null : this.slots[index].clone();
  }
}
