package co.callavan.xvote.core.db;

import java.util.List;

/**
 * One numbered change to the tables, run once by {@link Database#migrate}.
 *
 * @param number      its place in the order; each step's number is higher than the last
 * @param description what it does, named when it fails
 * @param statements  the SQL it runs, with the placeholders {@link Database#sql} fills
 */
public record SchemaStep(int number, String description, List<String> statements) {

  public static SchemaStep of(final int number, final String description, final String... statements) {
    return new SchemaStep(number, description, List.of(statements));
  }
}
