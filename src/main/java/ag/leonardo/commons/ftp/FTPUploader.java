package ag.leonardo.commons.ftp;

import ag.leonardo.commons.config.ConfigLoader;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Orchestrates FTP file uploads with retry logic and checksum verification.
 * Delegates upload and verification to focused, testable components.
 */
public class FTPUploader {

    private static final Logger LOGGER = LogManager.getLogger(FTPUploader.class);

    /**
     * Resolved once when the class loads, from "ftp.configuration.file" or the default name.
     */
    private static final String CONFIGURATION_FILE_NAME = ConfigLoader.empty()
            .resolve("ftp.configuration.file").asString()
            .orElse("configuration.dev.properties");

    private static final int MAX_UPLOAD_RETRIES = 3;

    private static final long RETRY_DELAY_MS = 2000;

    private final FTPFileUploader uploader;

    private final FTPFileVerifier verifier;

    /**
     * Creates a new FTP uploader with configuration loaded from properties.
     * Reads FTP connection details and upload options from the configuration file.
     */
    public FTPUploader() {
        ConfigLoader config = ConfigLoader.createConfigInstance(CONFIGURATION_FILE_NAME);

        int port = config.resolve("ftp.port").asInt().orElse(21);
        String host = config.findProperty("ftp.host").orElse("localhost");
        // Username and password stay null when absent from the file.
        String username = config.findProperty("ftp.username").orElse(null);
        String password = config.findProperty("ftp.password").orElse(null);
        boolean removePreviousReleases = config.resolve("ftp.remove.previous.releases")
                .asBoolean().orElse(false);

        uploader = new FTPFileUploader(host, username, password, port, removePreviousReleases);
        verifier = new FTPFileVerifier(host, username, password, port);
    }

    /**
     * Uploads a file or directory from the local path to the remote file path.
     * Performs automatic retry and checksum verification for zip files.
     *
     * @param localFilePath the local file or directory to upload
     * @param remoteFilePath the target path on the FTP server
     */
    public void upload(String localFilePath, String remoteFilePath) {
        Path localPath = Paths.get(localFilePath);

        // Case-sensitive suffix test on the string. Other files are uploaded once and their result
        // is discarded.
        if (localFilePath.endsWith(".zip")) {
            uploadWithChecksumVerification(localPath, remoteFilePath);
        } else {
            uploader.upload(localPath, remoteFilePath);
        }
    }

    /**
     * Up to 3 full re-uploads with a 2 s pause before each retry. The sidecar is written only
     * after verification passes. Exhausting the attempts is only logged.
     */
    private void uploadWithChecksumVerification(Path localPath, String remoteFilePath) {
        for (int attempt = 1; attempt <= MAX_UPLOAD_RETRIES; ++attempt) {
            // Effectively final copy for the logging lambdas.
            int currentAttempt = attempt;
            if (attempt > 1) {
                LOGGER.warn(() -> "Retry upload attempt " + currentAttempt
                        + " of " + MAX_UPLOAD_RETRIES + " for: " + localPath.getFileName());
                waitBeforeRetry();
            }

            boolean uploadSuccess = uploader.upload(localPath, remoteFilePath);
            if (uploadSuccess && verifier.verifyUploadedFileHybrid(localPath, remoteFilePath)) {
                uploader.uploadChecksumSidecar(localPath, remoteFilePath);
                if (attempt > 1) {
                    LOGGER.info(() -> "Upload verification successful after " + currentAttempt
                            + " attempts for: " + localPath.getFileName());
                }
                return;
            }

            if (!uploadSuccess) {
                LOGGER.warn(() -> "Upload failed on attempt " + currentAttempt
                        + " for: " + localPath.getFileName());
            } else {
                LOGGER.warn(() -> "Upload verification failed on attempt " + currentAttempt
                        + " for: " + localPath.getFileName());
            }
        }

        LOGGER.error(() -> "Upload verification failed after " + MAX_UPLOAD_RETRIES
                + " attempts for: " + localPath.getFileName());
    }

    private static void waitBeforeRetry() {
        try {
            Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            // Restoring the flag makes any later sleep throw at once, so the remaining retries run
            // without delay.
            Thread.currentThread().interrupt();
            LOGGER.warn(() -> "Retry delay interrupted");
        }
    }
}
