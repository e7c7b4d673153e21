package co.callavan.xvote.api;

/** How close the vote party is. */
public record PartyProgress(int votes, int needed) {

    /** Votes still to go before the next party. */
    public int left() {
        // Clamped at zero, so votes past the target give 0 rather than a negative count.
        return Math.max(0, needed - votes);
    }
}
