package co.callavan.xvote.storage;

import co.callavan.xvote.core.db.Database;
import co.callavan.xvote.core.db.DatabaseException;
import co.callavan.xvote.core.db.StorageSettings;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs database work for xVote, one task at a time, off the main thread.
 *
 * <p>If the database can't be reached, a job waits and retries, backing off up to {@link #MAX_PAUSE_MS},
 * until it's back.
 */
public final class Store {

    /** The SQLite file's name, inside the plugin's data folder. */
    static final String FILE = "votes.db";

    /** Longest to wait between probes. */
    static final long MAX_PAUSE_MS = 30_000;

    private final Database database;
    private final Logger logger;
    private final ExecutorService thread;
    /**
     * Used from the database thread, and by stop only once that thread has finished, so it is
     * never touched by two threads at once.
     */
    private Connection connection;
    /**
     * Read and written only on the database thread, so it needs no volatile.
     */
    private boolean outage;
    /**
     * Set by stop on another thread and read in run's retry loop, so it must be volatile.
     */
    private volatile boolean stopping;

    Store(Database database, Logger logger) {
        this.database = database;
        this.logger = logger;
        // One thread keeps jobs in the order they were queued and lets them share one connection.
        // It is a daemon so it never holds the JVM open.
        this.thread = Executors.newSingleThreadExecutor(task -> {
            var worker = new Thread(task, "xVote database");
            worker.setDaemon(true);
            return worker;
        });
    }

    /**
     * Opens the database and brings its tables up to date.
     *
     * @param settings the chosen backend
     * @param folder   the plugin's data folder, for the SQLite file
     * @param logger   where notices go
     */
    public static Store open(StorageSettings settings, Path folder, Logger logger) throws DatabaseException {
        var database = Database.open(settings, folder.resolve(FILE));
        database.migrate(Schema.STEPS);
        return new Store(database, logger);
    }

    /** The database chosen at startup. */
    public Database database() {
        return database;
    }

    public String description() {
        return database.description();
    }

    /**
     * Queues a job to run on the database thread. The future completes once the job's transaction has
     * been committed, or with the error that stopped it.
     */
    public <T> CompletableFuture<T> submit(Job<T> job) {
        var result = new CompletableFuture<T>();
        try {
            thread.execute(() -> {
                try {
                    result.complete(run(job));
                } catch (SQLException | RuntimeException failure) {
                    result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException e) {
            // Only possible while the plugin is stopping; the job is lost, and the future says so.
            result.completeExceptionally(new SQLException("xVote is stopping"));
        }
        return result;
    }

    /**
     * Runs a job at once on its own connection, on the caller's thread, outside the work queue.
     */
    public <T> T now(Job<T> job) throws SQLException {
        // Opens a separate connection so it never touches the one the database thread is using.
        try (var read = database.connect()) {
            return transaction(read, job);
        }
    }

    private <T> T run(Job<T> job) throws SQLException {
        // Counts only the failures where the database answered. Outages don't count, so a job is
        // never dropped while the database is unreachable.
        var refusals = 0;
        // The pause doubles after each failure: 1s, 2s, 4s, 8s, 16s, then 30s from then on.
        var pause = 1_000L;
        while (true) {
            // Stays false if connect or isValid throws, so those failures count as an outage and
            // not as a refused change.
            boolean reachable = false;
            try {
                if (connection == null) connection = database.connect();
                reachable = connection.isValid(5);
                if (!reachable) throw new SQLException("the connection was lost");

                var result = transaction(connection, job);
                if (outage) {
                    outage = false;
                    logger.info("Reached " + database.description() + " again; votes are being stored.");
                }
                return result;
            } catch (SQLException e) {
                // Dropping the connection makes the next attempt open a fresh one.
                close();
                // The database is reachable but kept refusing: one bad change, over again. Dropping it
                // keeps it from holding up the jobs queued behind it.
                if (reachable && ++refusals >= 3) {
                    logger.log(Level.WARNING, database.description() + " refused a change three times, so it was dropped", e);
                    throw e;
                }
                if (stopping) throw e; // the plugin is stopping; release the thread rather than spin here
                if (!outage && !reachable) {
                    outage = true;
                    logger.log(Level.WARNING, "Can't reach " + database.description() + "; votes wait and are stored once it's back.", e);
                }
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException interruption) {
                    // Keeps the interrupt flag set and reports the job's own error, not the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // Capped at MAX_PAUSE_MS, so 16s becomes 30s, not 32s.
                pause = Math.min(MAX_PAUSE_MS, pause * 2);
            }
        }
    }

    private static <T> T transaction(Connection target, Job<T> job) throws SQLException {
        // With autocommit off, everything the job does commits together or not at all.
        target.setAutoCommit(false);
        try {
            var result = job.run(target);
            target.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                // A failed rollback is ignored so the job's own error is the one thrown.
                target.rollback();
            } catch (SQLException ignored) {
            }
            throw e;
        } finally {
            try {
                // Leaves the connection back in autocommit mode for whatever uses it next.
                target.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    private void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            connection = null;
        }
    }

    /** Lets the queued jobs finish, up to the timeout, then closes the connection. */
    public void stop(long timeout, TimeUnit unit) {
        // Set before shutdown so a job stuck retrying gives up at its next failure.
        stopping = true;
        thread.shutdown();
        try {
            if (thread.awaitTermination(timeout, unit)) {
                // The connection is closed only after the worker is done, because the worker owns
                // it.
                close();
            } else {
                // toSeconds truncates, so a 500 ms timeout reports 0s.
                logger.warning("The database was still busy after " + unit.toSeconds(timeout)
                    + "s; some changes weren't written.");
                // Interrupts the worker, which breaks its sleep in run and ends its retries.
                thread.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            thread.shutdownNow();
        }
    }

    /** Work that runs on a connection with autocommit off, as one transaction. */
    @FunctionalInterface
    public interface Job<T> {
        T run(Connection connection) throws SQLException;
    }
}
