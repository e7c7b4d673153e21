package co.callavan.xvote.vote;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The players on the server, by id and by lower-case name.
 *
 * <p>It's read and written from several threads at once, so both maps are concurrent.
 */
public final class Online {

    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<String, UUID> ids = new ConcurrentHashMap<>();

    public void add(UUID id, String name) {
        names.put(id, name);
        // The last player added under a name takes that key, even from a different id.
        ids.put(name.toLowerCase(Locale.ROOT), id);
    }

    /**
     * A player has signed out. Entries are removed only while they still belong to this player, so a
     * name someone else holds now stays.
     */
    public void remove(UUID id, String name) {
        // The two-argument removes act only while the entry still holds this player's value.
        names.remove(id, name);
        ids.remove(name.toLowerCase(Locale.ROOT), id);
    }

    public Map<UUID, String> all() {
        // A snapshot: later joins and leaves aren't seen in it.
        return Map.copyOf(names);
    }

    /** Forgets every player. */
    public void clear() {
        // The two maps are cleared one after the other, not together.
        names.clear();
        ids.clear();
    }

    public boolean has(UUID id) {
        return names.containsKey(id);
    }

    /** The online player holding a name, or {@code null}. */
    public UUID byName(String name) {
        return ids.get(name.toLowerCase(Locale.ROOT));
    }

    public String name(UUID id) {
        return names.get(id);
    }
}
