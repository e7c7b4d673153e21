package co.callavan.xvote.vote;

import java.util.UUID;

/**
 * The facts about one counted vote, as they stood when it was cast.
 *
 * @param id          the vote's own record
 * @param player      who earned it
 * @param name        the name they voted under
 * @param site        the site it credits
 * @param number      the vote's number
 * @param streak      how many days in a row they've voted, counting this one
 * @param firstToday  whether it's the first vote of the day
 * @param at          when it was cast
 */
public record Facts(
    long id,
    UUID player,
    String name,
    String site,
    int number,
    int streak,
    boolean firstToday,
    long at
) {
}
