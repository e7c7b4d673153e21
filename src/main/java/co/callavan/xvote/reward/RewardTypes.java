/*
 * Keeps the reward types plugins register, keyed by lowercased id, so a custom reward's first word
 * finds its type regardless of case; Payout looks types up here and skips any whose plugin is
 * disabled.
 */
package co.callavan.xvote.reward;

import co.callavan.xvote.api.RewardType;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * The reward types other plugins have added, by the id a custom reward uses to reach them.
 */
public final class RewardTypes {
    /**
     * The plugin is kept beside the type so a lookup can check that plugin is still enabled.
     */
    public record Registered(Plugin plugin, RewardType type) {
    }

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private final Map<String, Registered> types = new ConcurrentHashMap<>();

    public void register(Plugin plugin, String identifier, RewardType type) {
        if (identifier == null || !ID.matcher(identifier).matches()) {
            throw new IllegalArgumentException(
                    "A reward type's id is 1 to 64 letters, digits, - and _; got \"" + identifier + "\"."
            );
        }
        // A second registration under the same id, in any case, replaces the first.
        types.put(
                identifier.toLowerCase(Locale.ROOT),
                new Registered(
                        Objects.requireNonNull(plugin),
                        Objects.requireNonNull(type)
                )
        );
    }

    public Registered get(String identifier) {
        // Lowercasing here matches register, so "Crate" and "crate" find the same entry.
        return types.get(identifier.toLowerCase(Locale.ROOT));
    }
}
