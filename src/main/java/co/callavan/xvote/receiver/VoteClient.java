package co.callavan.xvote.receiver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sends a vote the way a list would, so an operator can check that what they configured is what the
 * receiver accepts.
 */
public final class VoteClient {

    private VoteClient() {}

    /**
     * A vote, in the words a list would use.
     *
     * @param service the service it came from
     * @param username who it credits
     * @param address where it came from
     * @param timestamp when it happened
     */
    public record Vote(String service, String username, String address, String timestamp) {}

    /**
     * Sends {@code vote} as Votifier v2.
     *
     * @param host the server
     * @param port the receiver's port
     * @param token the key the vote is signed with
     * @param vote what to send
     * @param timeoutMillis how long to wait for any one step
     * @return the server's error message, or null when it accepted the vote
     * @throws IOException when the server couldn't be reached or didn't answer like Votifier
     */
    public static String sendV2(
            final String host,
            final int port,
            final String token,
            final Vote vote,
            final int timeoutMillis)
            throws IOException {
        try (final var socket = connect(host, port, timeoutMillis)) {
            // The greeting is read with a 256-byte cap, and its third word is the challenge.
            final String challenge = challenge(readLine(socket.getInputStream(), 256));

            final var payload = new JsonObject();
            payload.addProperty("serviceName", vote.service());
            payload.addProperty("username", vote.username());
            payload.addProperty("address", vote.address());
            payload.addProperty("timestamp", vote.timestamp());
            // The challenge goes inside the signed payload, so the signature ties the vote to this
            // connection.
            payload.addProperty("challenge", challenge);

            final String serialized = payload.toString();
            final var envelope = new JsonObject();
            envelope.addProperty("payload", serialized);
            envelope.addProperty(
                    "signature", Base64.getEncoder().encodeToString(Protocol.hmac(token, serialized)));

            final byte[] message = envelope.toString().getBytes(StandardCharsets.UTF_8);
            // Four bytes more for the two shorts ahead of the message.
            final var frame = new java.io.ByteArrayOutputStream(message.length + 4);
            final var out = new java.io.DataOutputStream(frame);
            // Votifier v2's magic number.
            out.writeShort(Protocol.V2_MAGIC);
            // Written as a big-endian 16-bit length, matching the receiver's readUnsignedShort.
            out.writeShort(message.length);
            out.write(message);
            socket.getOutputStream().write(frame.toByteArray());
            socket.getOutputStream().flush();

            final var reply = JsonParser.parseString(readLine(socket.getInputStream(), 4096))
                    .getAsJsonObject();
            // A reply without a status throws here and is reported as IOException below; an error
            // reply without a message reads as "error".
            return "ok".equals(reply.get("status").getAsString()) ? null : reply.has("error")
                    ? reply.get("error").getAsString()
                    : "error";
        } catch (final RuntimeException e) {
            // The server's reply is untrusted like anyone's: naming the problem beats a stack trace.
            throw new IOException("The server didn't answer like Votifier: " + e.getMessage(), e);
        }
    }

    private static Socket connect(final String host, final int port, final int timeoutMillis)
            throws IOException {
        final var socket = new Socket();
        try {
            // The timeout bounds the connect here, and each later read once setSoTimeout is set.
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            return socket;
        } catch (final IOException e) {
            // The caller never receives a socket that failed, so it is closed here.
            socket.close();
            throw e;
        }
    }

    private static String challenge(final String greeting) throws IOException {
        final String[] words = greeting.split(" ");
        // Exactly three space-separated words, the first "VOTIFIER"; anything else is refused.
        if (words.length != 3 || !words[0].equals("VOTIFIER")) {
            throw new IOException("The server's greeting wasn't Votifier's: " + greeting);
        }
        return words[2];
    }

    /** Reads one line of at most {@code maximum} bytes, stripped of surrounding whitespace. */
    private static String readLine(final InputStream input, final int maximum) throws IOException {
        final var line = new java.io.ByteArrayOutputStream();
        int read;
        // Reads one byte at a time and stops at the newline, so nothing past the line is consumed.
        while ((read = input.read()) != -1 && read != '\n') {
            // Checked before the write: a line of exactly maximum bytes is accepted, one byte more
            // throws.
            if (line.size() >= maximum) {
                throw new IOException("The server sent a line longer than " + maximum + " bytes.");
            }
            line.write(read);
        }
        // End of stream after some bytes returns them as the line; end of stream with none throws.
        if (read == -1 && line.size() == 0) {
            throw new IOException("The server closed the connection without answering.");
        }
        // strip also drops a trailing carriage return.
        return line.toString(StandardCharsets.UTF_8).strip();
    }
}
