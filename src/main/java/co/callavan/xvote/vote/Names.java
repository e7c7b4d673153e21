package co.callavan.xvote.vote;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Player-name rules, shared by every place that takes a name.
 */
public final class Names {

    /**
     * One to sixteen letters, digits or underscores. Without UNICODE_CHARACTER_CLASS, \w matches
     * ASCII only.
     */
    private static final Pattern NAME = Pattern.compile("\\w{1,16}");

    private Names() {
    }

    /**
     * The name in the form it's stored and looked up in, or {@code null} when it isn't acceptable at
     * all. Spaces become underscores, and a configured prefix is kept.
     *
     * @param name   the name as given
     * @param prefix the accepted prefix (e.g. {@code .}), or empty for none
     */
    public static String clean(String name, String prefix) {
        // Strips before replacing, so outer spaces vanish instead of becoming underscores: " Steve
        // Two " gives "Steve_Two". The name must not be null.
        var cleaned = name.strip().replace(' ', '_');
        if (NAME.matcher(cleaned).matches()) return cleaned;
        // A prefixed name passes when the text after the prefix is a valid name.
        if (!prefix.isEmpty() && cleaned.startsWith(prefix)
            && NAME.matcher(cleaned.substring(prefix.length())).matches()) {
            // The prefix stays in the result: ".Steve" with prefix "." returns ".Steve".
            return cleaned;
        }
        return null;
    }

    /**
     * The names to look a stored name up by, in order: the name as given, then its prefixed form.
     */
    public static Set<String> lookups(String name, String prefix) {
        var found = new LinkedHashSet<String>();
        found.add(name);
        // "Steve" with "." gives [Steve, .Steve]. A name that already carries the prefix gives
        // only itself.
        if (!prefix.isEmpty() && !name.startsWith(prefix)) found.add(prefix + name);
        return found;
    }

    /**
     * The lower-case keys a name matches: the name itself and, when it carries the prefix and more, the
     * name without the prefix.
     */
    public static Set<String> matchKeys(String name, String prefix) {
        var keys = new LinkedHashSet<String>();
        keys.add(name.toLowerCase(Locale.ROOT));
        // The length check keeps a bare prefix from adding an empty key.
        if (!prefix.isEmpty() && name.startsWith(prefix) && name.length() > prefix.length()) {
            keys.add(name.substring(prefix.length()).toLowerCase(Locale.ROOT));
        }
        return keys;
    }
}
