package co.callavan.xvote.api;

/** What xVote did with a vote. */
public enum VoteResult {

    /**
     * The outcome that the future from submitVote completes with.
     */
    COUNTED,
    WAITING,
    DUPLICATE,
    INVALID,
    CANCELLED,
    FAILED
}
