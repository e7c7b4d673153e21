package co.callavan.xvote.receiver;

import co.callavan.xvote.receiver.Receiver.Credentials;
import co.callavan.xvote.receiver.Receiver.Settings;
import co.callavan.xvote.vote.IncomingVote;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Owns one receiver for a running server: starts it, stops it, and keeps its credentials. */
public final class ReceiverHost {

    private final Path folder;
    private final Consumer<IncomingVote> sink;
    private final Logger logger;

    /**
     * Null whenever nothing is listening.
     */
    private Receiver receiver;
    /** The settings that last failed to bind, so a port that stays in use is logged once, not on every reload. */
    private Settings failedSettings;

    /** The credentials last loaded, kept when a later load fails. */
    private Credentials credentials;

    private boolean closed;

    public ReceiverHost(
            final Path folder, final Consumer<IncomingVote> sink, final Logger logger) {
        this.folder = folder;
        this.sink = sink;
        this.logger = logger;
    }

    /**
     * Brings the receiver in line with {@code settings}. A null {@link Settings} stops it, for backends
     * that don't listen. A restart only happens when the settings changed or the receiver stopped
     * listening; otherwise it keeps the same socket and swaps the credentials.
     */
    public synchronized void apply(final Settings settings) {
        if (closed) {
            return;
        }

        // Keys and tokens are loaded, or made, whether or not anything listens.
        final Credentials loaded = loadCredentials();
        // A failed load keeps the credentials from before, so a broken file on reload doesn't stop
        // a receiver already running.
        if (loaded != null) {
            credentials = loaded;
        }
        // With no credentials ever loaded there is nothing to check votes against, so nothing
        // listens.
        if (settings == null || credentials == null) {
            stop();
            return;
        }
        // Settings is a record, so equals compares every field; any change at all leads to a
        // restart.
        if (receiver != null && receiver.settings().equals(settings) && receiver.listening()) {
            // Same settings and still listening: keep the socket, swap the credentials. A receiver whose
            // accept loop died is restarted below.
            receiver.credentials(credentials);
            receiver.forgetLogged();
            return;
        }

        // The old receiver is stopped before the new one binds, since both would usually want the
        // same port.
        stop();

        final var next = new Receiver(settings, credentials, sink, logger);
        try {
            next.start();
            receiver = next;
            // Cleared on success so that a later failure with these same settings is logged again.
            failedSettings = null;
            logger.info("Listening for votes on "
                    + (settings.host().isBlank() ? "0.0.0.0" : settings.host())
                    + ":" + next.port()
                    + " (Votifier " + (settings.v1() ? "v1 and v2" : "v2 only") + ").");
        } catch (final IOException e) {
            // Release whatever the failed start left behind.
            next.close();
            // The same settings failing again, on a later reload, are not logged again.
            if (!settings.equals(failedSettings)) {
                failedSettings = settings;
                final String reason = e instanceof BindException
                        ? "something else is using it (NuVotifier, or another server?)"
                        : e.getMessage();
                logger.severe("Couldn't listen for votes on port " + settings.port() + ": " + reason
                        + ". Votes from lists can't arrive until receiver.port is free or changed; /xvote reload tries again.");
            }
        }
    }

    /** Stops the receiver for good; later calls to {@link #apply} do nothing. */
    public synchronized void close() {
        closed = true;
        stop();
    }

    public synchronized void stop() {
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
    }

    /** The live receiver, which is absent on backends that don't listen and while the port is held by something else. */
    public synchronized Receiver receiver() {
        return receiver;
    }

    public synchronized Credentials credentials() {
        return credentials;
    }

    /**
     * Saves the tokens and, when a receiver is listening, hands it the same credentials.
     *
     * <p>The save comes first: a revoke that wasn't persisted would come back on the next start.
     */
    public synchronized void saveTokens(final Tokens tokens) throws IOException {
        tokens.save(folder);
        // Keys stay null when none were ever loaded; the saved tokens are kept regardless.
        credentials = new Credentials(
                credentials == null ? null : credentials.keys(), tokens);
        if (receiver != null) {
            receiver.credentials(credentials);
        }
    }

    private Credentials loadCredentials() {
        final KeyPair keys;
        try {
            // Checked before loadOrCreate, which makes the keys, so the notice is logged only when
            // they are new.
            final boolean generated = !Keys.exist(folder.resolve("rsa"));
            keys = Keys.loadOrCreate(folder.resolve("rsa"));
            if (generated) {
                logger.info(
                        "Made a new RSA key pair for Votifier v1 in rsa/. Lists that ask for a public key get it with /xvote key.");
            }
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Couldn't read the Votifier keys: " + e.getMessage());
            return null;
        }

        try {
            final Tokens.Loaded loaded = Tokens.loadOrCreate(folder);
            if (loaded.created()) {
                logger.info(
                        "Made a Votifier token in tokens.yml. Lists that ask for a token get it with /xvote token.");
            }
            return new Credentials(keys, loaded.tokens());
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Couldn't read tokens.yml: " + e.getMessage());
            return null;
        }
    }
}
