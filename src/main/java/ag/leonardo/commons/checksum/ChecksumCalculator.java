/*
 * Computes SHA-256 checksums as lowercase hex strings, either for one file's contents or for a
 * whole directory tree. The directory checksum feeds every regular file's relative path and bytes
 * into a single digest in a fixed order. As a result, renaming, adding or changing any file
 * changes the result.
 */
package ag.leonardo.commons.checksum;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ChecksumCalculator {

    private static final Logger LOGGER = LogManager.getLogger(ChecksumCalculator.class);

    private ChecksumCalculator() { }

    public static String calculate(Path file) throws IOException {
        LOGGER.info(() -> "Calculating checksum for: " + file);
        try (InputStream inputStream = Files.newInputStream(file)) {
            // Streams the file through the digest, so the whole file is never held in memory.
            String checksum = DigestUtils.sha256Hex(inputStream);
            LOGGER.info(() -> "Checksum calculated for " + file.getFileName() + ": " + checksum);
            return checksum;
        }
    }

    public static String calculateDirectory(Path directory) throws IOException {
        LOGGER.info(() -> "Calculating directory checksum for: " + directory);
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (Stream<Path> paths = Files.walk(directory)) {
                // Sorting by path string makes the feed order independent of the order Files.walk
                // happens to visit entries in.
                paths.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(path -> {
                        try {
                            var relativePath = directory.relativize(path).toString();
                            // Hashing the relative path instead of the absolute one lets a copy at
                            // another location produce the same checksum. A directory without
                            // regular files hashes the empty input.
                            digest.update(relativePath.getBytes());
                            digest.update(Files.readAllBytes(path));
                        } catch (IOException e) {
                            // forEach cannot throw checked exceptions, so read failures escape as
                            // UncheckedIOException, and callers must catch that type too.
                            throw new UncheckedIOException("Failed to read file: " + path, e);
                        }
                    });
            }
            var checksum = HexFormat.of().formatHex(digest.digest());
            LOGGER.info(() -> "Directory checksum calculated for " + directory.getFileName() + ": " + checksum);
            return checksum;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 algorithm not available", e);
        }
    }
}
