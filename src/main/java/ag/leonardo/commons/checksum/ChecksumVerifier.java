/*
 * Checks whether a target file or directory has the same SHA-256 checksum as its source, using
 * ChecksumCalculator, and turns each outcome into a boolean plus a log entry. verify handles
 * single files and verifyDirectory handles whole trees. retryVerification picks between them by
 * whether the source is a directory, and repeats the check up to a fixed number of attempts.
 * Before each repeat it runs a caller-supplied action. I/O failures are logged and reported as
 * false rather than thrown.
 */
package ag.leonardo.commons.checksum;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ChecksumVerifier {

    private static final Logger LOGGER = LogManager.getLogger(ChecksumVerifier.class);

    /**
     * Counts all verification attempts including the first, so at most MAX_RETRIES - 1 retry
     * actions run.
     */
    private static final int MAX_RETRIES = 3;

    private ChecksumVerifier() { }

    public static boolean verify(Path source, Path target) {
        LOGGER.info(() -> "Starting checksum verification: " + source.getFileName() + " -> " + target.getFileName());
        try {
            // An unreadable or missing file on either side ends in false with an error log rather
            // than a mismatch warning.
            String sourceChecksum = ChecksumCalculator.calculate(source);
            String targetChecksum = ChecksumCalculator.calculate(target);
            if (sourceChecksum.equals(targetChecksum)) {
                LOGGER.info(() -> "Checksum verification successful for: " + target.getFileName());
                return true;
            } else {
                LOGGER.warn(() -> "Checksum mismatch for " + target.getFileName() + ": expected=" + sourceChecksum + ", actual=" + targetChecksum);
                return false;
            }
        } catch (IOException e) {
            LOGGER.error(() -> "Checksum verification failed for " + target.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean verifyDirectory(Path source, Path target) {
        LOGGER.info(() -> "Starting directory checksum verification: " + source.getFileName() + " -> " + target.getFileName());
        try {
            String sourceChecksum = ChecksumCalculator.calculateDirectory(source);
            String targetChecksum = ChecksumCalculator.calculateDirectory(target);
            if (sourceChecksum.equals(targetChecksum)) {
                LOGGER.info(() -> "Directory checksum verification successful for: " + target.getFileName());
                return true;
            } else {
                LOGGER.warn(() -> "Directory checksum mismatch for " + target.getFileName() + ": expected=" + sourceChecksum + ", actual=" + targetChecksum);
                return false;
            }
        } catch (IOException | UncheckedIOException e) {
            LOGGER.error(() -> "Directory checksum verification failed for " + target.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean retryVerification(Path source, Path target, Runnable retryAction) {
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            // The first attempt verifies without running retryAction, and each later attempt runs
            // it before verifying.
            if (attempt > 1) {
                int currentAttempt = attempt;
                LOGGER.warn(() -> "Retry attempt " + currentAttempt + " of " + MAX_RETRIES + " for: " + target.getFileName());
                try {
                    retryAction.run();
                } catch (Exception e) {
                    LOGGER.error(() -> "Retry action failed on attempt " + currentAttempt + ": " + e.getMessage());
                    // A failing retry action skips that attempt's verification but still uses up
                    // the attempt. For example, if the first check fails and the action throws on
                    // attempts 2 and 3, only one verification ran and the method returns false.
                    continue;
                }
            }
            // The kind of check is chosen again on every attempt from the source path, so a source
            // directory is always compared tree against tree.
            boolean verified = Files.isDirectory(source)
                ? verifyDirectory(source, target)
                : verify(source, target);
            if (verified) {
                if (attempt > 1) {
                    int currentAttempt = attempt;
                    LOGGER.info(() -> "Checksum verification successful after " + currentAttempt + " attempts for: " + target.getFileName());
                }
                return true;
            }
        }
        LOGGER.error(() -> "Checksum verification failed after " + MAX_RETRIES + " attempts for: " + target.getFileName());
        return false;
    }
}
