package co.callavan.xvote.receiver;

/**
 * A packet that was rejected: the cause and message the sender is told, and
 * the line the owner's log gets.
 */
final class ProtocolException extends Exception {
  /** The cause name sent back to the sender. */
  private final String cause;

  /** The key the log line is reported under, so it is said once per key. */
  private final String logKey;

  /** Whether this is an error about a vote, rather than noise on the port. */
  private final boolean voteError;

  /** The full line for the log. */
  private final String logLine;

  /**
   * The spoken text is what the sender is told, and logLine goes to the log. No stack trace is
   * kept, because one of these is thrown for every rejected packet.
   */
  private ProtocolException(
      final String cause,
      final String spoken,
      final String logKey,
      final boolean voteError,
      final String logLine) {
    // No suppression and no stack trace.
    super(spoken, null, false, false);
    this.cause = cause;
    this.logKey = logKey;
    this.voteError = voteError;
    this.logLine = logLine;
  }

  /** An error about a vote, with its own log line. */
  static ProtocolException vote(
      final String cause, final String spoken, final String logKey, final String logLine) {
    // A vote error has a log line separate from what the sender hears, so the owner can be told
    // how to fix it.
    return new ProtocolException(cause, spoken, logKey, true, logLine);
  }

  /** A packet that is not a vote; the log line is the message. */
  static ProtocolException noise(
      final String cause, final String spoken, final String logKey) {
    // Noise uses the spoken text as its log line too, and it is not a vote error.
    return new ProtocolException(cause, spoken, logKey, false, spoken);
  }

  /**
   * This is the cause name sent back to the sender, as in the error reply.
   */
  String causeName() {
    return cause;
  }

  String logKey() {
    return logKey;
  }

  boolean voteError() {
    return voteError;
  }

  String logLine() {
    return logLine;
  }
}
