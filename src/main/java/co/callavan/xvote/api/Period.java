package co.callavan.xvote.api;

/** A window of time to count votes over. */
public enum Period {

    /** Today. */
    DAY,
    /** This week. */
    WEEK,
    /** This month. */
    MONTH,
    /** All time. */
    ALL
}
