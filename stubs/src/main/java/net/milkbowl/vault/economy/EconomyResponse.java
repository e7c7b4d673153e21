// Stand-in for Vault's API: not the real plugin, only what xVote calls.
package net.milkbowl.vault.economy;

/** What a transaction did. */
public class EconomyResponse {

  /** Whether it went through. */
  public enum ResponseType {
    SUCCESS,
    FAILURE,
    NOT_IMPLEMENTED
  }

  public final double amount;
  public final double balance;
  public final ResponseType type;
  public final String errorMessage;

  public EconomyResponse(final double amount, final double balance, final ResponseType type, final String errorMessage) {
    this.amount = amount;
    this.balance = balance;
    this.type = type;
    this.errorMessage = errorMessage;
  }

  public boolean transactionSuccess() {
    return this.type == ResponseType.SUCCESS;
  }
}
