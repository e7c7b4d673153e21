package co.callavan.xvote.receiver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Writes the files that hold what proves a vote came from a list, readable by their owner only.
 *
 * <p>POSIX only: where the file system has no POSIX permissions, the files get the default ones.
 */
public final class Secrets {

    /** Read and write, owner only. */
    private static final Set<PosixFilePermission> OWNER_ONLY =
            PosixFilePermissions.fromString("rw-------");

    private Secrets() {}

    /**
     * Writes {@code contents} to a file only its owner can read.
     *
     * <p>A file that already exists is deleted and made again.
     *
     * @param path where to write
     * @param contents what to write
     * @throws IOException if the file can't be written
     */
    public static void write(final Path path, final String contents) throws IOException {
        // Deleted first so the new file is made with the owner-only mode.
        Files.deleteIfExists(path);
        try {
            final var attributes = PosixFilePermissions.asFileAttribute(OWNER_ONLY);
            // The mode is set as the file is made, so there is no moment when a new file has wider
            // permissions.
            Files.createFile(path, attributes);
        } catch (final UnsupportedOperationException foreign) {
            // No POSIX permissions here: make it plain.
            Files.createFile(path);
        } catch (final java.nio.file.FileAlreadyExistsException raced) {
            // Something created it in the gap since the delete. The bytes are about to replace them.
        }

        // `createFile` never touches a file that already exists, so a mode left wide by anything else
        // would live on without this.
        ownerOnly(path);
        // writeString truncates by default, so a file created by something else in the gap ends up
        // holding only these contents.
        Files.writeString(path, contents, StandardCharsets.UTF_8);
    }

    /**
     * Narrows an existing file to its owner.
     *
     * <p>Best effort: where the permissions can't be set, the file is left as it is.
     */
    public static void ownerOnly(final Path path) {
        try {
            // File systems without POSIX permissions throw UnsupportedOperationException here.
            Files.setPosixFilePermissions(path, OWNER_ONLY);
        } catch (final UnsupportedOperationException | java.io.IOException ignored) {
            // Another operating system, or no right to change the mode: not a reason to stop.
        }
    }
}
