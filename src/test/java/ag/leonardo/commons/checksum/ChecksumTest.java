/*
 * Tests SHA-256 checksums of single files and directory trees, and their verification, on small
 * trees built in a JUnit temporary folder. Each tree holds a.txt with "alpha" and sub/b.txt with
 * "beta". Two trees with different root names must therefore give the same checksum, while a
 * renamed or edited file must change it. Verification compares a source with a copy and reports a
 * missing or unreadable file as false, not as an exception. retryVerification reruns a repair
 * action after a failed check.
 */
package ag.leonardo.commons.checksum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumTest {

    @TempDir
    Path dir;

    /**
     * Writes the same two files on every call, replacing any earlier contents. It wraps
     * IOException so the method can be called from a lambda without declaring a checked exception.
     */
    private Path tree(String name) {
        Path root = dir.resolve(name);
        try {
            Files.createDirectories(root.resolve("sub"));
            Files.writeString(root.resolve("a.txt"), "alpha");
            Files.writeString(root.resolve("sub/b.txt"), "beta");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return root;
    }

    @Test
    void fileAndTreeChecksums() throws Exception {
        // sha256sum of a file holding "abc"
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ChecksumCalculator.calculate(Files.writeString(dir.resolve("abc.txt"), "abc")));

        Path original = tree("original");
        String checksum = ChecksumCalculator.calculateDirectory(original);
        // The same relative paths and contents under another root name give the same checksum, so
        // the root name plays no part.
        assertEquals(checksum, ChecksumCalculator.calculateDirectory(tree("copy")));

        Path renamed = tree("renamed");
        // Only the file name changes and the bytes stay the same, so names must count in the
        // directory checksum.
        Files.move(renamed.resolve("sub/b.txt"), renamed.resolve("sub/c.txt"));
        assertNotEquals(checksum, ChecksumCalculator.calculateDirectory(renamed));
        Path changed = tree("changed");
        Files.writeString(changed.resolve("a.txt"), "alpha!");
        assertNotEquals(checksum, ChecksumCalculator.calculateDirectory(changed));
    }

    @Test
    void verifiesCopiesOfFilesAndTrees() throws Exception {
        Path source = tree("source");
        Path copy = tree("copy");
        assertTrue(ChecksumVerifier.verify(source.resolve("a.txt"), copy.resolve("a.txt")));
        assertTrue(ChecksumVerifier.verifyDirectory(source, copy));

        Files.writeString(copy.resolve("sub/b.txt"), "changed");
        assertFalse(ChecksumVerifier.verify(source.resolve("sub/b.txt"), copy.resolve("sub/b.txt")));
        assertFalse(ChecksumVerifier.verifyDirectory(source, copy));
        // A copy that does not exist gives false rather than throwing.
        assertFalse(ChecksumVerifier.verify(source.resolve("a.txt"), dir.resolve("missing.txt")));

        // A file that is there but cannot be read, even by root.
        Path unreadable = tree("unreadable");
        // This relies on the Linux /proc file system. The extra sub/c.txt also means the two trees
        // hold different file sets.
        Files.createSymbolicLink(unreadable.resolve("sub/c.txt"), Path.of("/proc/self/mem"));
        assertFalse(ChecksumVerifier.verifyDirectory(source, unreadable));
    }

    @Test
    void retryRunsTheActionUntilTheCopyIsMended() throws Exception {
        Path source = tree("source");
        Path copy = tree("copy");
        Files.writeString(copy.resolve("a.txt"), "broken");
        AtomicInteger runs = new AtomicInteger();

        assertTrue(ChecksumVerifier.retryVerification(source, copy, () -> {
            runs.incrementAndGet();
            // Rewriting the tree puts "alpha" back into a.txt; createDirectories and writeString
            // both succeed on a tree that already exists.
            tree("copy");
        }));
        // One repair is enough: the next check passes, so the action is not run again.
        assertEquals(1, runs.get());

        runs.set(0);
        // a.txt and sub/b.txt never match, so every check fails. The count below shows how many
        // times the verifier runs the action before it gives up.
        assertFalse(ChecksumVerifier.retryVerification(source.resolve("a.txt"), copy.resolve("sub/b.txt"),
                () -> runs.incrementAndGet()));
        assertEquals(2, runs.get());
    }
}
