/*
 * Holds the numbered schema steps that build xVote's storage. Step 1 creates four tables, for
 * votes, voters, held item stacks and name-value state, with their indexes, and seeds the two
 * party counter rows. Step 2 blanks any stored vote address.
 */
package co.callavan.xvote.storage;

import co.callavan.xvote.core.db.SchemaStep;

import java.util.List;

/**
 * xVote's schema steps, run in order. A change to a table is a new step.
 */
public final class Schema {

  /**
   * The class only carries the step list, so it is never instantiated.
   */
  private Schema() {
  }

  /**
   * The party_votes and party_since rows must exist from step 1, because Ledger writes the party
   * counter with plain UPDATEs and never inserts them. Import marks, by contrast, are inserted
   * into state when first needed.
   */
  public static final List<SchemaStep> STEPS = List.of(
      SchemaStep.of(1, "the first tables",
          // The address column is always written empty.
          "CREATE TABLE {p}votes (id {rowid}, uuid VARCHAR(36), name VARCHAR(64) NOT NULL, "
              + "name_key VARCHAR(64) NOT NULL, site VARCHAR(64) NOT NULL, address VARCHAR(64) NOT NULL, "
              + "list_time VARCHAR(64) NOT NULL, source VARCHAR(16) NOT NULL, "
              + "at BIGINT NOT NULL, number INT, streak INT, first_today INT, claim VARCHAR(40), "
              + "paid_at BIGINT){table}",
          "CREATE INDEX {p}votes_player ON {p}votes (uuid, at)",
          "CREATE INDEX {p}votes_name ON {p}votes (name_key, site)",
          "CREATE INDEX {p}votes_at ON {p}votes (at)",
          "CREATE TABLE {p}voters (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(64) NOT NULL, "
              + "total INT NOT NULL, streak INT NOT NULL, best_streak INT NOT NULL, "
              + "last_day INT NOT NULL, last_vote BIGINT NOT NULL){table}",
          "CREATE TABLE {p}held (id {rowid}, uuid VARCHAR(36) NOT NULL, item {blob} NOT NULL, "
              + "created BIGINT NOT NULL){table}",
          "CREATE INDEX {p}held_player ON {p}held (uuid)",
          "CREATE TABLE {p}state (name VARCHAR(32) PRIMARY KEY, value BIGINT NOT NULL){table}",
          "INSERT INTO {p}state (name, value) VALUES ('party_votes', 0)",
          "INSERT INTO {p}state (name, value) VALUES ('party_since', 0)"),

      // Clears any address still stored in the votes.
      SchemaStep.of(2, "voters' addresses aren't kept",
          "UPDATE {p}votes SET address = '' WHERE address <> ''")
  );
}
