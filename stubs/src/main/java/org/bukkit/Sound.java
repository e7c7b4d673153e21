// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit;

/** A sound event in the server's sound registry. */
public interface Sound extends net.kyori.adventure.sound.Sound.Type {}
