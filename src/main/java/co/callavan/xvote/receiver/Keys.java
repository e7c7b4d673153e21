package co.callavan.xvote.receiver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The server's own RSA key pair, used to decrypt v1 votes.
 *
 * <p>Both halves are kept as Base64 text: the public half in X.509 form, the
 * private half in PKCS#8 form, written through {@link Secrets}.
 */
public final class Keys {
  /** The file the public key goes in. */
  static final String PUBLIC = "public.key";

  /** The file the private key goes in. */
  static final String PRIVATE = "private.key";

  /** The key size in bits. */
  static final int BITS = 2048;

  private Keys() {}

  /** Whether both halves of a pair are on disk. */
  public static boolean exist(final Path folder) {
    // Both halves must be regular files. A folder with only one of them counts as having no pair.
    return Files.isRegularFile(folder.resolve(PUBLIC))
        && Files.isRegularFile(folder.resolve(PRIVATE));
  }

  /** The pair in {@code folder}, making and saving one if there isn't one. */
  public static KeyPair loadOrCreate(final Path folder) throws IOException {
    // When only one half is present, a new pair is made and both files are overwritten.
    if (exist(folder)) return load(folder);
    final KeyPair made = generate();
    save(folder, made);
    return made;
  }

  /** Read the pair on disk, failing with a readable message if it is broken. */
  public static KeyPair load(final Path folder) throws IOException {
    try {
      final KeyFactory factory = KeyFactory.getInstance("RSA");
      // Bad Base64 throws IllegalArgumentException from read. It is caught below and reported like
      // a bad key spec.
      final KeyPair keys =
          new KeyPair(
              factory.generatePublic(new X509EncodedKeySpec(read(folder.resolve(PUBLIC)))),
              factory.generatePrivate(new PKCS8EncodedKeySpec(read(folder.resolve(PRIVATE)))));
      // A v1 vote is one 2048-bit RSA block, so a longer key can't read it.
      if (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() > BITS) {
        throw new IOException(
            "The key in "
                + folder
                + " is longer than "
                + BITS
                + " bits; Votifier v1 needs a 2048-bit key. Delete the folder to make a new"
                + " one, and give lists the new public key.");
      }
      return keys;
    } catch (final GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
      // Every kind of broken key surfaces as one IOException that names the folder.
      throw new IOException(
          "The files in " + folder + " aren't an RSA key pair: " + e.getMessage(), e);
    }
  }

  /** Make a fresh pair in memory. */
  public static KeyPair generate() {
    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      // F4 is the public exponent 65537. At 2048 bits a block is 256 bytes, the size of a v1 vote.
      generator.initialize(new RSAKeyGenParameterSpec(BITS, RSAKeyGenParameterSpec.F4));
      return generator.generateKeyPair();
    } catch (final GeneralSecurityException e) {
      throw new IllegalStateException("This Java can't make RSA keys", e);
    }
  }

  /** Keep a pair in {@code folder}, the private half through {@link Secrets}. */
  public static void save(final Path folder, final KeyPair keys) throws IOException {
    Files.createDirectories(folder);
    // The public half is written as plain Base64. Base64 is pure ASCII, so US-ASCII loses nothing.
    Files.writeString(
        folder.resolve(PUBLIC), encode(keys.getPublic().getEncoded()), StandardCharsets.US_ASCII);
    Secrets.write(folder.resolve(PRIVATE), encode(keys.getPrivate().getEncoded()));
  }

  /** The public half as Base64 text, to give to a list. */
  public static String publicText(final KeyPair keys) {
    return encode(keys.getPublic().getEncoded());
  }

  private static String encode(final byte[] der) {
    // The basic encoder writes one line with no breaks.
    return Base64.getEncoder().encodeToString(der);
  }

  private static byte[] read(final Path file) throws IOException {
    // Keys may be wrapped over lines; Base64 has no whitespace, so strip it all.
    final String text =
        Files.readString(file, StandardCharsets.US_ASCII).trim().replaceAll("\\s+", "");
    // Text that is not valid Base64 throws IllegalArgumentException here.
    return Base64.getDecoder().decode(text);
  }
}
