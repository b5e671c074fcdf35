/*
 * Pushes a local file, or every regular non-symlink file under a local directory, to an FTP
 * server. Each file gets its own client and session: configure, connect and log in, walk or create
 * the remote directory, optionally delete older releases there, then store by bare file name.
 * Storing and cleanup both rely on ensureRemoteDirectoryExists having left the working directory
 * on the target folder. Failures become false return values and log entries rather than
 * exceptions. A separate session can upload a SHA-256 sidecar as text next to the file.
 */
package ag.leonardo.commons.ftp;

import ag.leonardo.commons.checksum.ChecksumCalculator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FTP uploader for local files and directories to a remote FTP server.
 * Handles connection, remote directory management, file transfer,
 * and cleanup of previous releases.
 */
public class FTPFileUploader {

    private static final Logger LOGGER = LogManager.getLogger(FTPFileUploader.class);

    /**
     * Interval at which the control connection is kept alive with NOOPs during long transfers, so
     * idle-control timeouts on the server do not drop large uploads.
     */
    private static final int KEEP_ALIVE_TIMEOUT_SEC = 300;

    /**
     * How long to wait for the reply to each keep-alive NOOP.
     */
    private static final int CONTROL_KEEP_ALIVE_REPLY_TIMEOUT_MS = 5_000;

    private static final int BUFFER_SIZE = 8192;

    private final String host;

    private final String username;

    private final String password;

    private final int port;

    /**
     * When true, every file upload first deletes remote siblings that look like older releases of
     * the same file.
     */
    private final boolean removePreviousReleases;

    /**
     * Creates a new FTP uploader with the specified credentials and options.
     *
     * @param host the FTP server host name
     * @param username the FTP username for authentication
     * @param password the FTP password for authentication
     * @param port the FTP server port number
     * @param removePreviousReleases whether to remove old versions before upload
     */
    public FTPFileUploader(String host, String username, String password, int port,
            boolean removePreviousReleases) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.port = port;
        this.removePreviousReleases = removePreviousReleases;
    }

    /**
     * Uploads a file or directory to the remote FTP server.
     *
     * @param localPath the local file or directory to upload
     * @param remoteFilePath the target path on the FTP server
     * @return true if the upload was successful for all files, false otherwise
     */
    public boolean upload(Path localPath, String remoteFilePath) {
        // A directory is expanded into one session per file. A single file is sent with an empty
        // batch, so cleanup spares nothing except a remote file of the same name.
        if (Files.isDirectory(localPath)) {
            return uploadDirectory(localPath, remoteFilePath);
        }
        return uploadFile(new FTPClient(), localPath, remoteFilePath, List.of());
    }

    /**
     * Each call owns one whole session: connect, change directory, optionally clean up, store,
     * then disconnect in finally. An IOException is reported as false rather than thrown. The
     * cleanup spares the other local files of the same directory upload, given in batch.
     */
    boolean uploadFile(FTPClient client, Path localPath, String remoteFilePath, List<Path> batch) {
        // The local stream is opened before connecting, so a missing local file fails fast as an
        // IOException and returns false. The finally block then finds the client unconnected and
        // does nothing.
        try (InputStream fis = Files.newInputStream(localPath)) {
            configureFtpClient(client);
            FTPClientSupport.connectAndLogin(client, host, port, username, password);

            // This must run before cleanup and storeFile, because both work on bare names relative
            // to the working directory it sets.
            ensureRemoteDirectoryExists(client, remoteFilePath);

            if (removePreviousReleases) {
                cleanupOldVersions(client, remoteFilePath, localPath, batch);
            }

            // Only the last path element is sent to the server, since the working directory is
            // already the target folder. For "releases/v2/app.zip" the server receives "app.zip".
            String fileName = Paths.get(remoteFilePath).getFileName().toString();
            LOGGER.info(() -> "Upload in progress: " + localPath + " -> " + remoteFilePath);

            boolean success = client.storeFile(fileName, fis);
            if (!success) {
                LOGGER.warn(() -> "Upload failed with FTP reply code: " + client.getReplyCode()
                        + " - " + client.getReplyString());
            } else {
                LOGGER.info(() -> "Upload successful: " + localPath + " -> " + remoteFilePath);
            }
            return success;
        } catch (IOException e) {
            LOGGER.error("Upload error: {}, {}", () -> localPath, () -> e);
            return false;
        } finally {
            FTPClientSupport.disconnect(client);
        }
    }

    private boolean uploadDirectory(Path localDirectory, String remoteBasePath) {
        LOGGER.info(() -> "Starting directory upload: " + localDirectory + " -> " + remoteBasePath);

        try {
            List<Path> fileList = discoverFiles(localDirectory);
            // An empty directory counts as a successful upload.
            if (fileList.isEmpty()) {
                LOGGER.info(() -> "No files found in directory: " + localDirectory);
                return true;
            }

            LOGGER.info(() -> "Found " + fileList.size() + " file(s) to upload");
            return uploadAllFiles(localDirectory, remoteBasePath, fileList);
        } catch (IOException | UncheckedIOException e) {
            LOGGER.error("Error during directory upload: " + localDirectory, () -> e);
            return false;
        }
    }

    private List<Path> discoverFiles(Path directory) throws IOException {
        // Files.walk does not follow links, and symbolic links are excluded explicitly, so only
        // real files are uploaded. The stream is closed to release directory handles.
        try (Stream<Path> paths = Files.walk(directory)) {
            return paths.filter(Files::isRegularFile)
                    .filter(p -> !Files.isSymbolicLink(p))
                    .toList();
        }
    }

    private boolean uploadAllFiles(Path localDirectory, String remoteBasePath, List<Path> fileList) {
        int successCount = 0;
        int failureCount = 0;

        for (Path localFile : fileList) {
            String remoteFilePath = buildRemotePath(localDirectory, remoteBasePath, localFile);
            LOGGER.debug(() -> "Uploading file: " + localFile + " -> " + remoteFilePath);

            // A failed file does not stop the loop. The whole file list is passed as the batch so
            // cleanup never deletes a file uploaded earlier in this same run.
            if (uploadFile(new FTPClient(), localFile, remoteFilePath, fileList)) {
                successCount++;
            } else {
                failureCount++;
                LOGGER.error(() -> "Failed to upload: " + localFile + " -> " + remoteFilePath);
            }
        }

        int total = fileList.size();
        // Copied into effectively final locals so the logging lambda can capture the counts.
        int successes = successCount;
        int failures = failureCount;
        LOGGER.info(() -> "Directory upload completed: " + successes + "/" + total
                + " files uploaded successfully, " + failures + " failed");
        // True only when every file succeeded. Three successes and one failure yield false.
        return failureCount == 0;
    }

    private static String buildRemotePath(Path localDirectory, String remoteBasePath, Path localFile) {
        // Backslashes are replaced so a relative path built on Windows still uses FTP's forward
        // slashes.
        String normalizedRelativePath = localDirectory.relativize(localFile).toString()
                .replace("\\", "/");
        // Avoids a double slash. For local directory /dist, file /dist/sub/a.zip and base "rel" or
        // "rel/", the result is "rel/sub/a.zip" either way.
        return remoteBasePath.endsWith("/") 
                ? remoteBasePath + normalizedRelativePath 
                : remoteBasePath + "/" + normalizedRelativePath;
    }

    /**
     * Uploads a SHA-256 checksum sidecar file alongside the uploaded file.
     *
     * @param localPath the local file to calculate checksum for
     * @param remoteFilePath the remote file path
     */
    public void uploadChecksumSidecar(Path localPath, String remoteFilePath) {
        uploadChecksumSidecar(new FTPClient(), localPath, remoteFilePath);
    }

    /**
     * Runs its own session, separate from the file upload. Errors are logged, not returned, so a
     * failed sidecar never fails the caller.
     */
    void uploadChecksumSidecar(FTPClient client, Path localPath, String remoteFilePath) {
        try {
            String checksum = ChecksumCalculator.calculate(localPath);
            String sidecarFilePath = remoteFilePath + ".sha256";

            configureFtpClient(client);
            FTPClientSupport.connectAndLogin(client, host, port, username, password);
            // Overrides the binary type set during login, because the sidecar is a text checksum.
            client.setFileType(FTP.ASCII_FILE_TYPE);

            // Resolved against the sidecar path, which has the same parent directory as the
            // uploaded file, so the sidecar lands beside it.
            ensureRemoteDirectoryExists(client, sidecarFilePath);

            String sidecarFileName = Paths.get(sidecarFilePath).getFileName().toString();
            try (InputStream is = new ByteArrayInputStream(checksum.getBytes())) {
                boolean uploaded = client.storeFile(sidecarFileName, is);
                if (uploaded) {
                    LOGGER.info(() -> "Checksum sidecar uploaded successfully: " + sidecarFilePath);
                } else {
                    LOGGER.warn(() -> "Failed to upload checksum sidecar: " + sidecarFilePath
                            + " (FTP reply: " + client.getReplyCode() + " - " + client.getReplyString() + ")");
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error uploading checksum sidecar: {}", () -> remoteFilePath, () -> e);
        } finally {
            FTPClientSupport.disconnect(client);
        }
    }

    private void configureFtpClient(FTPClient client) {
        FTPClientSupport.configureDefaults(client);
        // Keep-alive settings are added only for uploads. The verifier uses the bare defaults.
        client.setControlKeepAliveTimeout(Duration.ofSeconds(KEEP_ALIVE_TIMEOUT_SEC));
        client.setControlKeepAliveReplyTimeout(Duration.ofMillis(CONTROL_KEEP_ALIVE_REPLY_TIMEOUT_MS));
        client.setBufferSize(BUFFER_SIZE);
    }

    /**
     * A path with no parent, such as "app.zip", leaves the client in the login directory.
     * Otherwise the client ends inside the target directory, either via a direct change or by
     * creating the missing segments.
     */
    void ensureRemoteDirectoryExists(FTPClient client, String remoteFilePath) throws IOException {
        Path remotePath = Paths.get(remoteFilePath);
        Path remoteDir = remotePath.getParent();
        if (remoteDir == null) {
            return;
        }

        // The leading slash is stripped, so "/releases/v1" is treated as "releases/v1" relative to
        // the login directory.
        String directoryPath = normalizeRemotePath(remoteDir.toString().replace("\\", "/"));

        if (client.changeWorkingDirectory(directoryPath)) {
            LOGGER.debug(() -> "Remote directory exists: " + directoryPath);
            return;
        }

        LOGGER.info(() -> "Remote directory does not exist, creating: " + directoryPath);
        // Creation walks from the current working directory, which is still the login directory
        // because the full change above did not succeed.
        createRemoteDirectoryRecursively(client, directoryPath);
    }

    private static String normalizeRemotePath(String path) {
        if (path.isEmpty()) {
            return path;
        }
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private void createRemoteDirectoryRecursively(FTPClient client, String directoryPath) throws IOException {
        String[] segments = directoryPath.split("/");
        for (String segment : segments) {
            // Each existing segment is simply entered. Empty segments from doubled slashes are
            // skipped. For "a/b/c" with only "a" present, the client enters a, creates and enters
            // b, then creates and enters c.
            if (!segment.isEmpty() && !client.changeWorkingDirectory(segment)) {
                boolean created = client.makeDirectory(segment);
                if (!created) {
                    throw new IOException("Failed to create directory: " + segment);
                }
                LOGGER.debug(() -> "Created remote directory: " + segment);
                // Entering each new directory is required so the next segment is created inside it
                // rather than beside it.
                if (!client.changeWorkingDirectory(segment)) {
                    throw new IOException("Failed to change to newly created directory: " + segment);
                }
            }
        }
    }

    /**
     * Deletes siblings that share the prefix before the first '-', '_' or whitespace and have the
     * same extension. For "app-1.2.zip" it removes "app-1.1.zip" and "app_old.zip", but not
     * "application.zip", whose own prefix differs. A sibling whose local counterpart beside
     * localPath is in batch is kept.
     */
    void cleanupOldVersions(FTPClient client, String remoteFilePath, Path localPath, List<Path> batch)
            throws IOException {
        Path remotePath = Paths.get(remoteFilePath);
        Path remoteDir = remotePath.getParent();
        String filename = remotePath.getFileName().toString();

        if (remoteDir == null) {
            return;
        }

        // The prefix is the text before the first '-', whitespace or '_'. A name starting with
        // such a character yields an empty prefix, and a name without an extension (no dot past
        // the first character) leaves extension empty. Either case skips cleanup entirely.
        String firstWord = filename.split("[-\\s_]")[0];
        int lastDot = filename.lastIndexOf('.');
        String extension = lastDot > 0 ? filename.substring(lastDot + 1) : "";
        if (firstWord.isEmpty() || extension.isEmpty()) {
            return;
        }

        LOGGER.info(() -> "Cleaning up old versions in " + remoteDir + ": " + firstWord + "*." + extension);

        // The listing is of the current working directory, which ensureRemoteDirectoryExists has
        // already set to remoteDir. A null listing means nothing can be cleaned.
        String[] files = client.listNames(".");
        if (files == null) {
            String remoteDirPath = remoteDir.toString().replace("\\", "/");
            LOGGER.debug(() -> "No files found in remote directory: " + remoteDirPath);
            return;
        }

        for (String file : files) {
            // Some servers return listed names with a directory prefix, so only the last element
            // is compared.
            String fileNameOnly = Paths.get(file).getFileName().toString();
            if (fileNameOnly.split("[-\\s_]")[0].equals(firstWord)
                    && fileNameOnly.endsWith("." + extension)
                    && !fileNameOnly.equals(filename)
                    && !batch.contains(localPath.resolveSibling(fileNameOnly))) {
                deleteRemoteFileWithSidecar(client, remoteDir, fileNameOnly);
            }
        }
    }

    private void deleteRemoteFileWithSidecar(FTPClient client, Path remoteDir, String fileName)
            throws IOException {
        // A failed delete is logged but does not stop the upload or the remaining deletions.
        boolean deleted = client.deleteFile(fileName);
        String fullPath = remoteDir.resolve(fileName).toString().replace("\\", "/");
        LOGGER.info(() -> "Deleted old version " + (deleted ? "successfully" : "failed")
                + ": " + fullPath);

        // Attempt to delete the sidecar file
        String sidecarFileName = fileName + ".sha256";
        // The sidecar delete is attempted even if the main delete failed. A missing sidecar is
        // silently ignored.
        boolean sidecarDeleted = client.deleteFile(sidecarFileName);
        if (sidecarDeleted) {
            String sidecarFullPath = fullPath + ".sha256";
            LOGGER.info(() -> "Deleted old checksum sidecar: " + sidecarFullPath);
        }
    }
}
