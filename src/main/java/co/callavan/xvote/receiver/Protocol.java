package co.callavan.xvote.receiver;

import co.callavan.xvote.api.VoteSource;
import co.callavan.xvote.vote.IncomingVote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Votifier wire formats.
 *
 * <p><b>v1</b> is one RSA block encrypted to this server's public key, holding
 * the vote as five lines. <b>v2</b> is a JSON envelope whose payload is signed
 * with the list's token (HMAC-SHA256) and answers the connection's challenge.
 */
public final class Protocol {
  /** The magic number of a v2 vote. */
  public static final int V2_MAGIC = 0x733A;

  /** The size of a v1 vote in bytes. */
  public static final int V1_BLOCK = 256;

  /** The biggest a v2 vote may be. */
  public static final int V2_MAX = 2048;

  /** The longest username a v2 vote may carry. */
  static final int MAX_USERNAME = 16;

  private static final SecureRandom RANDOM = new SecureRandom();

  private Protocol() {}

  /** A new random token. */
  public static String newToken() {
    // This is 130 random bits written in base 32, at most 26 characters. It is fewer when the
    // leading digits are zero.
    return new BigInteger(130, RANDOM).toString(32);
  }

  /** The greeting a v2 connection opens with, carrying the challenge to answer. */
  public static byte[] greeting(final String challenge) {
    // The challenge sent here is the one decodeV2 compares against the signed payload.
    return ("VOTIFIER 2 " + challenge + "\n").getBytes(StandardCharsets.UTF_8);
  }

  /** The reply to an accepted vote. */
  public static byte[] ok() {
    // Each reply is one line ending in CRLF.
    return "{\"status\":\"ok\"}\r\n".getBytes(StandardCharsets.UTF_8);
  }

  /** A refusal, in the {cause, error} shape a sender is written to read. */
  public static byte[] error(final String cause, final String message) {
    final JsonObject out = new JsonObject();
    out.addProperty("status", "error");
    out.addProperty("cause", cause);
    out.addProperty("error", message);
    return (out + "\r\n").getBytes(StandardCharsets.UTF_8);
  }

  /** Read a v1 vote: decrypt the block and check its five fields. */
  static IncomingVote decodeV1(
      final byte[] block, final PrivateKey key, final String from, final long now)
      throws ProtocolException {
    // A 2048-bit RSA block is always 256 bytes, so any other length is refused before trying to
    // decrypt.
    if (block.length != V1_BLOCK) {
      throw ProtocolException.noise("QuietException", "A v1 vote is " + V1_BLOCK + " bytes; got " + block.length + ".", "v1-size");
    }
    final byte[] opened;
    try {
      final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.DECRYPT_MODE, key);
      opened = rsa.doFinal(block);
    } catch (final GeneralSecurityException e) {
      // A failed decrypt counts as a vote error under one shared log key, so it is logged once per
      // reload.
      throw ProtocolException.vote(
          "QuietException",
          "Couldn't decrypt a v1 vote from "
              + from
              + ". Check the list has this server's public key (/xvote key).",
          "v1-decrypt",
          "Couldn't decrypt a v1 vote from "
              + from
              + ". Check the list has this server's public key (/xvote key)."
              + " (Said once until the next reload; a port scanner can cause it too.)");
    }

    // The lines are VOTE, then service, username, address and timestamp. Lines past the fifth are
    // ignored. split drops trailing empty lines, so missing trailing fields fail the count.
    final String[] fields = new String(opened, StandardCharsets.US_ASCII).split("\n");
    if (fields.length < 5) {
      throw ProtocolException.noise("QuietException", "A v1 vote had " + fields.length + " fields instead of 5; the list sent it wrong.", "v1-fields");
    }
    if (!fields[0].equals("VOTE")) {
      throw ProtocolException.noise("QuietException", "A v1 vote didn't start with VOTE; the list sent it wrong.", "v1-opcode");
    }
    return new IncomingVote(
        fields[1], fields[2], fields[3], fields[4], VoteSource.VOTIFIER_V1, now);
  }

  /**
   * Read a v2 vote: check the challenge, find the service's token (or the
   * default one), and check the payload's signature with it.
   */
  static IncomingVote decodeV2(
      final String payload,
      final String challenge,
      final Function<String, String> tokenFor,
      final long now)
      throws ProtocolException {
    try {
      // A body that is not an object throws IllegalStateException, and the catch below turns it
      // into noise.
      final JsonObject envelope = JsonParser.parseString(payload).getAsJsonObject();
      // The payload is JSON text inside the envelope. It is parsed again, and the signature covers
      // that exact text.
      final String vote = string(envelope, "payload");
      final JsonObject fields = JsonParser.parseString(vote).getAsJsonObject();

      // The challenge is checked before any token is looked up, so a payload replayed from another
      // connection fails early.
      if (!challenge.equals(string(fields, "challenge"))) {
        throw ProtocolException.noise("CorruptedFrameException", "Challenge is not valid", "v2-challenge");
      }

      final String service = string(fields, "serviceName");
      // The cleaned name only appears in messages. The raw name is used to look up the token and
      // is stored in the vote.
      final String plain = IncomingVote.clean(service);
      // The service's own token, or else the default one.
      String token = tokenFor.apply(service);
      // This records whether the service had its own token. It decides the log key when the
      // signature is bad.
      final boolean known = token != null;
      if (token == null) {
        token = tokenFor.apply("default");
      }
      if (token == null) {
        throw ProtocolException.vote(
            "RuntimeException",
            "Unknown service '" + plain + "'",
            "v2-service",
            "A v2 vote came from \""
                + plain
                + "\", which has no token and there's no default one. Add one with"
                + " /xvote token. (Said once until the next reload.)");
      }

      final byte[] claim;
      try {
        claim = Base64.getDecoder().decode(string(envelope, "signature"));
      } catch (final IllegalArgumentException e) {
        throw badSignature(plain, known);
      }
      // isEqual compares in constant time, so how long the check takes does not reveal how much of
      // the signature matched.
      if (!MessageDigest.isEqual(hmac(token, vote), claim)) {
        throw badSignature(plain, known);
      }

      // A uuid, if given, must parse.
      if (fields.has("uuid")) UUID.fromString(fields.get("uuid").getAsString());

      // A missing or null field here, or a uuid that does not parse above, becomes noise in the
      // catch below.
      final String username = string(fields, "username");
      // For example, a 17-character name is refused.
      if (username.length() > MAX_USERNAME) {
        throw ProtocolException.noise("CorruptedFrameException", "Username too long", "v2-username");
      }
      return new IncomingVote(
          service,
          username,
          string(fields, "address"),
          timestamp(fields.get("timestamp")),
          VoteSource.VOTIFIER_V2,
          now);
    } catch (final JsonParseException
        | IllegalStateException
        | UnsupportedOperationException
        | IllegalArgumentException
        | NullPointerException e) {
      // A malformed vote is noise, not a vote error.
      throw ProtocolException.noise(
          e.getClass().getSimpleName(),
          "Not a well-formed vote: " + IncomingVote.clean(e.getMessage()),
          "v2-malformed");
    }
  }

  /**
   * A signature that doesn't match the token. A known service gets its own log
   * key, so each list is reported once.
   */
  private static ProtocolException badSignature(final String service, final boolean known) {
    // A known service gets a log key of its own, so each list is reported once. Unknown services
    // share one key.
    return ProtocolException.vote(
        "CorruptedFrameException",
        "Signature is not valid (invalid token?)",
        known ? "v2-signature:" + service : "v2-signature",
        "A v2 vote from \""
            + service
            + "\" was signed with a different token. Give the list its token again"
            + " (/xvote token)."
            + (known
                ? " (Further errors from this list are quiet until the next reload.)"
                : " (Said once until the next reload; a port scanner can cause it too.)"));
  }

  /** The signature a list makes: HMAC-SHA256 of the payload, under the token. */
  static byte[] hmac(final String token, final String payload) {
    try {
      final Mac mac = Mac.getInstance("HmacSHA256");
      // The token's UTF-8 bytes are the HMAC key, and the list must sign with the same bytes.
      mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    } catch (final GeneralSecurityException e) {
      throw new IllegalStateException("This Java has no HmacSHA256", e);
    }
  }

  /** A required field as text. */
  private static String string(final JsonObject object, final String field) {
    final JsonElement value = object.get(field);
    // A missing field and a JSON null are both refused with IllegalStateException, which decodeV2
    // treats as noise.
    if (value == null || value.isJsonNull()) throw new IllegalStateException("no " + field);
    return value.getAsString();
  }

  /** The timestamp as text, a number written as a long where it can be. */
  private static String timestamp(final JsonElement value) {
    if (value == null || value.isJsonNull()) throw new IllegalStateException("no timestamp");
    // A number is written as a long where it can be, so 1.7E9 is stored as 1700000000.
    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
      try {
        return Long.toString(value.getAsLong());
      } catch (final NumberFormatException real) {
        // Not a long; keep it as written.
        return value.getAsString();
      }
    }
    return value.getAsString();
  }
}
