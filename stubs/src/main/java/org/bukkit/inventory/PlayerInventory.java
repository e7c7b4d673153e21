// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.inventory;

/** A player's inventory. */
public interface PlayerInventory extends Inventory {}
