package co.callavan.xvote.api;

/** How a vote arrived. */
public enum VoteSource {

    /** Votifier v1, the RSA-encrypted protocol. */
    VOTIFIER_V1,
    /** Votifier v2, the token-signed protocol. */
    VOTIFIER_V2,
    /** A test vote. */
    TEST,
    /** Entered by another plugin through {@link XVoteApi#submitVote(String, String, String)}. */
    API
}
