package co.callavan.xvote.vote;

import co.callavan.xvote.api.VoteSource;

import java.util.regex.Pattern;

/**
 * A vote just as a listening site reported it, before it's been checked. Text a site could abuse is
 * cleaned on the way in.
 */
public record IncomingVote(String site, String username, String address, String timestamp, VoteSource source, long receivedAt) {

    /** The longest value kept for any single field. */
    public static final int MAX_FIELD = 64;

    /** Control, format, and line-break characters - including the Unicode line and paragraph breaks. */
    private static final Pattern UNPRINTABLE = Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]");

    public IncomingVote {
        site = clean(site);
        // Only the username also loses its surrounding whitespace; the other fields keep theirs.
        username = clean(username).strip();
        address = clean(address);
        timestamp = clean(timestamp);
    }

    /** Removes unprintable characters from a value and trims it to the longest length kept. */
    public static String clean(String value) {
        // A missing field becomes empty, so no component is ever null.
        if (value == null) return "";
        // Characters are removed before the length cut, so the 64-character limit counts only what
        // remains.
        var stripped = UNPRINTABLE.matcher(value).replaceAll("");
        return stripped.length() > MAX_FIELD ? stripped.substring(0, MAX_FIELD) : stripped;
    }
}
