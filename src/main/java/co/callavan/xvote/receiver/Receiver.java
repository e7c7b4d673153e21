package co.callavan.xvote.receiver;

import co.callavan.xvote.vote.IncomingVote;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for votes and runs them through {@link Protocol}.
 *
 * <p>Every refusal is logged once per cause until the next reload, so connections refused for the same
 * reason don't fill the log.
 */
public final class Receiver implements AutoCloseable {

    /** The most mistakes from mis-set-up vote lists that get named in the log. */
    static final int MAX_VOTE_ERRORS = 100;

    /** The longest a connection may say nothing at all before it's closed. */
    static final long FIRST_BYTES_MS = 3_000;

    /** The longest the accept loop sleeps between failed accepts. */
    static final long MAX_BACKOFF_MS = 1_000;

    private final Settings settings;
    private final Consumer<IncomingVote> sink;
    private final Logger logger;
    private final javax.net.ServerSocketFactory sockets;
    private final Semaphore slots;
    private final RateLimiter limiter;

    /**
     * An address's connections that are open now, counted so one address can't hold the whole pool. Dropped
     * to zero, each count leaves the map again.
     */
    private final Map<String, Integer> openFrom = new ConcurrentHashMap<>();
    /**
     * Sockets whose handler is running; close() closes them all so handlers blocked in a read wake
     * up.
     */
    private final Set<java.net.Socket> open = ConcurrentHashMap.newKeySet();
    /**
     * Keys already logged; a refusal whose key is here stays silent until the next reload.
     */
    private final Set<String> noise = ConcurrentHashMap.newKeySet();
    private final Set<String> voteErrors = ConcurrentHashMap.newKeySet();
    /**
     * Flips once, so the line saying vote errors have gone quiet is written only once.
     */
    private final AtomicBoolean voteErrorsQuiet = new AtomicBoolean();
    /**
     * Swappable, so a reload can hand over new keys and tokens without restarting the receiver. A
     * handler reads it once as it starts, so the credentials never change halfway through one.
     */
    private volatile Credentials credentials;
    /**
     * Null until start() has bound, so port() falls back to the configured port before then.
     */
    private volatile ServerSocket server;
    private volatile boolean closed;
    /** Whether the accept loop is running. */
    private volatile boolean running;
    private Thread acceptor;

    /**
     * @param settings what to listen with
     * @param credentials what proves a vote came from a list
     * @param sink receives each decoded vote; called on a vote's own virtual thread, so it need only be thread-safe
     * @param logger where problems and refusals are logged
     */
    public Receiver(
            Settings settings, Credentials credentials, Consumer<IncomingVote> sink, Logger logger) {
        this(settings, credentials, sink, logger, javax.net.ServerSocketFactory.getDefault());
    }

    /** @param sockets how the receiver listens */
    Receiver(
            Settings settings,
            Credentials credentials,
            Consumer<IncomingVote> sink,
            Logger logger,
            javax.net.ServerSocketFactory sockets) {
        this.settings = settings;
        this.credentials = credentials;
        this.sink = sink;
        this.logger = logger;
        this.sockets = sockets;
        // Each vote being handled holds one permit, taken in take and handed back only by its
        // finish.
        this.slots = new Semaphore(settings.maxConnections());
        this.limiter = new RateLimiter(settings.perIpPerMinute());
    }

    public Settings settings() {
        return settings;
    }

    /** Swaps the credentials; each handler reads them once as it starts. */
    public void credentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public Credentials credentials() {
        return credentials;
    }

    /** Forgets which refusals were logged, so each is logged once more; a reload calls it. */
    public void forgetLogged() {
        noise.clear();
        voteErrors.clear();
        voteErrorsQuiet.set(false);
    }

    /** Binds the port and starts accepting. A port that can't be bound throws. */
    public void start() throws IOException {
        ServerSocket socket = sockets.createServerSocket();
        try {
            // Lets a restarted receiver bind the port while connections from the previous one are
            // still winding down.
            socket.setReuseAddress(true);
            final var address = settings.host().isBlank() || settings.host().equals("0.0.0.0")
                    ? new InetSocketAddress(settings.port())
                    : new InetSocketAddress(settings.host(), settings.port());
            // Up to 50 connections may wait in the queue before accept takes them.
            socket.bind(address, 50);
        } catch (final IOException | IllegalArgumentException e) {
            socket.close();
            // InetSocketAddress rejects a bad port or host with IllegalArgumentException; it is
            // wrapped so callers only handle IOException.
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        }
        // Published only after a successful bind, so accept() and port() never see an unbound
        // socket.
        this.server = socket;
        this.running = true;
        // A daemon thread, so a loop left running never keeps the JVM from exiting.
        this.acceptor = Thread.ofPlatform()
                .daemon()
                .name("xVote receiver")
                .start(this::accept);
    }

    /** Whether {@link #start()} bound and the accept loop is still running. */
    public boolean listening() {
        // Both flags count: running drops when the accept loop exits, and closed is set the moment
        // close() starts.
        return running && !closed;
    }

    /** The port actually bound, which differs from {@link Settings#port()} when that was 0. */
    public int port() {
        final ServerSocket server = this.server;
        return server == null ? settings.port() : server.getLocalPort();
    }

    @Override
    public void close() {
        // Set before the server socket closes, so the IOException this causes in accept() reads as
        // a stop and is not logged.
        this.closed = true;
        final ServerSocket server = this.server;
        if (server != null) {
            try {
                server.close();
            } catch (final IOException ignored) {
            }
        }

        // Closing the open sockets ends their handlers' reads.
        for (final var socket : open) {
            quietClose(socket);
        }
        final Thread acceptor = this.acceptor;
        if (acceptor != null) {
            // The interrupt wakes the loop from a backoff sleep; the join is bounded so close()
            // never waits more than a second.
            acceptor.interrupt();
            try {
                acceptor.join(1_000);
            } catch (final InterruptedException ignored) {
                // Keeps the caller's interrupt visible after the join was cut short.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void accept() {
        final ServerSocket server = this.server;
        long backoff = 0;
        try {
            while (!closed) {
                final java.net.Socket socket;
                try {
                    socket = server.accept();
                    backoff = 0;
                } catch (final IOException e) {
                    if (closed) {
                        return;
                    }
                    // Not fatal: say so once, and try again.
                    if (noise.add("accept")) {
                        logger.log(
                                Level.WARNING,
                                "The vote receiver couldn't accept a connection ("
                                        + e.getMessage()
                                        + "); it keeps trying. Further errors like this are quiet until the"
                                        + " next reload.",
                                e);
                    }
                    // Doubles from 100 ms: 100, 200, 400, 800, then stays at 1,000.
                    backoff = backoff == 0 ? 100 : Math.min(MAX_BACKOFF_MS, backoff * 2);
                    try {
                        Thread.sleep(backoff);
                    } catch (final InterruptedException ignored) {
                        // Stopped while recovering: the loop checks whether that was why.
                    }
                    continue;
                }
                // Runs on the accept thread, so everything in take must return quickly; the vote
                // itself is handled on its own thread.
                take(socket);
            }
        } finally {
            // However the loop ends, `running` follows it down, so a receiver that stopped accepting
            // no longer counts as listening.
            this.running = false;
        }
    }

    private void take(final java.net.Socket socket) {
        final String address = RateLimiter.key(socket.getInetAddress());
        // The rate check comes first, so an address that is flooding is refused before it adds to
        // its open count or takes a slot.
        if (!limiter.allow(address, System.currentTimeMillis())) {
            noise(
                    "rate",
                    Level.WARNING,
                    "An address connected more than "
                            + settings.perIpPerMinute()
                            + " times in a minute, so it's turned away for now. If every list reaches you"
                            + " through one address (a tunnel such as playit.gg or TCPShield), raise"
                            + " receiver.per-ip-per-minute, or set it to 0.");
            quietClose(socket);
            return;
        }
        final boolean limitPerIp = settings.perIpConnections() > 0;
        if (limitPerIp
                && openFrom.merge(address, 1, Integer::sum) > settings.perIpConnections()) {
            // Undoes the increment just made, so a refused connection leaves the count as it was.
            release(address, true);
            noise(
                    "busy",
                    Level.WARNING,
                    "An address had more than "
                            + settings.perIpConnections()
                            + " connections open at once, so more were turned away. If every list reaches"
                            + " you through one address (a tunnel such as playit.gg or TCPShield), raise"
                            + " receiver.per-ip-connections, or set it to 0.");
            quietClose(socket);
            return;
        }
        if (!slots.tryAcquire()) {
            // The per-address count was already raised above; lower it again since this connection
            // gets no slot.
            release(address, limitPerIp);
            noise(
                    "full",
                    Level.WARNING,
                    "More than "
                            + settings.maxConnections()
                            + " votes arrived at once, so some were turned away. Raise receiver.max-connections if your lists are that busy.");
            quietClose(socket);
            return;
        }
        // Registered before its thread starts, so a close() from here on closes it as well.
        open.add(socket);
        // The only place a slot and a per-address count are given back; it runs either from the
        // handler's finally or, when the thread can't start, from the catch below.
        final Runnable finish = () -> {
            open.remove(socket);
            quietClose(socket);
            slots.release();
            release(address, limitPerIp);
        };
        try {
            Thread.ofVirtual()
                    .name("xVote vote")
                    .start(() -> {
                        try {
                            handle(socket);
                        } finally {
                            finish.run();
                        }
                    });
        } catch (final RuntimeException | OutOfMemoryError e) {
            // Hand the slots back, or they'd leak one per failure until the receiver turned every vote away.
            finish.run();
        }
    }

    private void release(final String key, final boolean limitPerIp) {
        if (limitPerIp) {
            // A count of 1 drops the entry, so idle addresses don't stay in the map; an absent key
            // is left alone.
            openFrom.computeIfPresent(key, (k, count) -> count <= 1 ? null : count - 1);
        }
    }

    /** Greets the connection, reads one vote from it, and answers a v2 sender. */
    void handle(final java.net.Socket socket) {
        final String origin = socket.getInetAddress().getHostAddress();
        final long start = System.currentTimeMillis();
        // Multiplied as a long so a large timeout can't overflow int; 10 seconds gives start +
        // 10,000 ms.
        final long packetDeadline = start + settings.timeoutSeconds() * 1_000L;
        boolean v2 = false;
        // Whether the first two bytes arrived; a connection that never speaks isn't logged as slow.
        boolean spoke = false;
        OutputStream output = null;
        try {
            // Send the greeting at once rather than holding it back.
            socket.setTcpNoDelay(true);

            // At most FIRST_BYTES_MS to send the first bytes.
            final Deadline input = new Deadline(socket, Math.min(packetDeadline, start + FIRST_BYTES_MS));
            output = socket.getOutputStream();
            // A fresh challenge per connection; decodeV2 is given it to check against the vote.
            final String challenge = Protocol.newToken();
            output.write(Protocol.greeting(challenge));
            output.flush();

            // Both reads go through the deadline.
            final var in = new DataInputStream(input);
            final byte[] first = new byte[2];
            // Fewer than two bytes only at end of stream, since readNBytes blocks until it has
            // them all.
            if (input.readNBytes(first, 0, 2) < 2) {
                // Closed before sending two bytes: nothing to answer.
                return;
            }

            // It spoke: the rest of the packet gets the full timeout.
            spoke = true;
            // The new deadline still counts from start, so the whole packet, first bytes included,
            // gets timeoutSeconds.
            input.until(packetDeadline);
            final long received = System.currentTimeMillis();
            final Credentials credentials = this.credentials;
            final IncomingVote vote;

            // The two bytes read as one big-endian unsigned 16-bit value.
            final int magic = ((first[0] & 0xFF) << 8) | (first[1] & 0xFF);
            // Votifier v2's magic number.
            if (magic == Protocol.V2_MAGIC) {
                v2 = true;
                final int length = in.readUnsignedShort();

                // The length can be 0 to 65,535; it is held to 1..2,048 before the buffer is
                // allocated.
                if (length == 0 || length > Protocol.V2_MAX) {
                    throw ProtocolException.noise(
                            "CorruptedFrameException",
                            "A vote of " + length + " bytes is too " + (length == 0 ? "short" : "long") + ".",
                            "v2-length");
                }
                final byte[] body = new byte[length];
                in.readFully(body);
                vote = Protocol.decodeV2(
                        new String(body, StandardCharsets.UTF_8),
                        challenge,
                        credentials.tokens()::forService,
                        received);
            } else if (settings.v1()) {
                // A v1 vote is a 256-byte block; the two bytes already read open it and the
                // remaining 254 follow.
                final byte[] encrypted = new byte[Protocol.V1_BLOCK];
                encrypted[0] = first[0];
                encrypted[1] = first[1];
                in.readFully(encrypted, 2, 254);
                vote = Protocol.decodeV1(encrypted, credentials.keys().getPrivate(), origin, received);
            } else {
                throw ProtocolException.noise(
                        "QuietException", "This server only accepts well-formed Votifier v2 packets.", "v1-off");
            }

            // The sink runs before the v2 ok, so a sink that throws sends the sender an error
            // reply instead.
            sink.accept(vote);
            if (v2) {
                output.write(Protocol.ok());
                output.flush();
            }
        } catch (final ProtocolException e) {
            if (e.voteError()) {
                voteError(e.logKey(), "Refused a vote: " + e.logLine());
            } else {
                noise(
                        e.logKey(),
                        Level.INFO,
                        "Refused a connection that wasn't a well-formed vote: "
                                + e.getMessage()
                                + " Scanners send these; if a list's votes go missing, check its settings. (Logged once until the"
                                + " next reload.)");
            }
            reply(output, v2, e.causeName(), e.getMessage());
        } catch (final SocketTimeoutException | EOFException e) {
            // One that spoke and stalled is logged and answered; one that said nothing in time
            // isn't logged at all.
            if (spoke) {
                noise(
                        "slow",
                        Level.INFO,
                        "A connection sent too little, too slowly, and was closed. (Logged once until the next reload.)");
                reply(output, v2, "ReadTimeoutException", "Took too long to send the vote.");
            }
        } catch (final SocketException ignored) {
            // A reset or closed connection: nothing to answer.
        } catch (final IOException e) {
            // Failures caused by close() shutting the socket are not logged.
            if (!closed) {
                noise("io", Level.INFO, "A connection failed: " + e.getMessage() + " (Logged once until the next reload.)");
            }
        } catch (final RuntimeException e) {
            // The server failed while handling the vote.
            logger.log(Level.WARNING, "Couldn't handle a vote", e);
            reply(output, v2, e.getClass().getSimpleName(), "The server couldn't handle the vote.");
        }
    }

    /** Answers a v2 sender with the error, so it learns why the vote was refused. */
    private void reply(final OutputStream output, final boolean v2, final String cause, final String message) {
        // v1 senders get no reply, and output is null when the failure came before the stream was
        // opened.
        if (!v2 || output == null) {
            return;
        }
        try {
            output.write(Protocol.error(cause, message));
            output.flush();
        } catch (final IOException ignored) {
            // The socket is already closing; the bytes add nothing.
        }
    }

    private void noise(final String key, final Level level, final String line) {
        if (noise.add(key)) {
            logger.log(level, line);
        }
    }

    /** Logs a vote list's mistake once per key, for up to {@link #MAX_VOTE_ERRORS} keys. */
    private void voteError(final String key, final String line) {
        if (voteErrors.size() < MAX_VOTE_ERRORS) {
            if (voteErrors.add(key)) {
                logger.warning(line);
            }
            return;
        }

        // One line when the cap is reached, so the owner can see the log has gone quiet rather than wonder.
        if (voteErrorsQuiet.compareAndSet(false, true)) {
            logger.warning("The vote receiver has logged 100 lists' mistakes; more are quiet until the next reload.");
        }
    }

    private static void quietClose(final java.net.Socket socket) {
        try {
            socket.close();
        } catch (final IOException ignored) {
        }
    }

    /** Reads from a socket, setting its read timeout before each read to what's left until a deadline. */
    private static final class Deadline extends InputStream {

        private final java.net.Socket socket;
        private final InputStream in;
        private long deadline;

        Deadline(final java.net.Socket socket, final long deadline) throws java.io.IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.deadline = deadline;
        }

        /**
         * Only reads that start after this call use the new deadline.
         */
        void until(final long deadline) {
            this.deadline = deadline;
        }

        private void arm() throws java.io.IOException {
            final long remaining = deadline - System.currentTimeMillis();
            // Throws instead of setting 0, because a read timeout of 0 means waiting forever.
            if (remaining <= 0) {
                throw new SocketTimeoutException("deadline");
            }
            // Clamped so a far-off deadline still fits the int that setSoTimeout takes.
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, remaining));
        }

        @Override
        public int read() throws java.io.IOException {
            arm();
            return in.read();
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws java.io.IOException {
            arm();
            return in.read(buffer, offset, length);
        }
    }

    /**
     * @param host the address to bind; blank binds every address
     * @param port the port to bind; 0 takes a free one
     * @param v1 whether Votifier v1 votes are accepted
     * @param maxConnections how many votes may be in flight at once
     * @param perIpConnections how many one address may hold at once; 0 means unlimited
     * @param timeoutSeconds how long a connection may take to say what it has to say
     * @param perIpPerMinute how often one address may connect in a minute; 0 means unlimited
     */
    public record Settings(
            String host,
            int port,
            boolean v1,
            int maxConnections,
            int perIpConnections,
            int timeoutSeconds,
            int perIpPerMinute) {}

    /** @param keys what {@code v1} votes are decrypted with */
    public record Credentials(KeyPair keys, Tokens tokens) {}
}
