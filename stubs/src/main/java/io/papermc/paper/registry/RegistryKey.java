// Stand-in for the Paper API: not the real server, only what xVote, its framework and bStats call.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;
import org.bukkit.Sound;

/** Names a server registry. */
public interface RegistryKey<T> extends Keyed {

  RegistryKey<Sound> SOUND_EVENT = () -> Key.key("sound_event");
}
