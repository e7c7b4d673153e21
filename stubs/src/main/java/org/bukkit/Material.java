// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit;

/** A small list of item types, each with its max stack size. */
public enum Material {
  AIR(64),
  STONE(64),
  DIRT(64),
  OAK_LOG(64),
  BREAD(64),
  COOKED_BEEF(64),
  IRON_INGOT(64),
  GOLD_INGOT(64),
  DIAMOND(64),
  EMERALD(64),
  NETHERITE_INGOT(64),
  GOLDEN_APPLE(64),
  EXPERIENCE_BOTTLE(64),
  ENDER_PEARL(16),
  DIAMOND_SWORD(1),
  DIAMOND_PICKAXE(1);

  private final int maxStackSize;

  Material(final int maxStackSize) {
    this.maxStackSize = maxStackSize;
  }

  public int getMaxStackSize() {
    return this.maxStackSize;
  }

  public boolean isAir() {
    return this == AIR;
  }
}
