// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {}
