package co.callavan.xvote.core.db;

/** The database couldn't be opened or brought up to date; the message says why. */
public class DatabaseException extends Exception {

  public DatabaseException(final String message) {
    super(message);
  }

  public DatabaseException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
