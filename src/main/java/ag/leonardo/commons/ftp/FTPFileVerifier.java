/*
 * Checks that a file on the FTP server matches a local file without downloading it for a full
 * compare. One session first compares the local size with the remote listing size. It then hashes
 * three windows of up to SAMPLE_SIZE bytes, at the start, middle and end, on both sides and
 * compares the SHA-256 values. The size check changes into the remote directory, and the sample
 * downloads then address the file by bare name, so the two steps must run in that order. Any I/O
 * failure, including a refused download, yields false.
 */
package ag.leonardo.commons.ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTPFileVerifier {

    private static final Logger LOGGER = LogManager.getLogger(FTPFileVerifier.class);

    /**
     * Width of each sample window in bytes. It also caps the first sample when the file is
     * shorter.
     */
    private static final int SAMPLE_SIZE = 1024 * 1024; // 1 MB

    private final String host;

    private final String username;

    private final String password;

    private final int port;

    public FTPFileVerifier(String host, String username, String password, int port) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.port = port;
    }

    /**
     * Performs hybrid verification (size + sample checksums) after upload.
     *
     * @param localPath the local file path
     * @param remoteFilePath the remote file path
     * @return true if verification passes, false otherwise
     */
    public boolean verifyUploadedFileHybrid(Path localPath, String remoteFilePath) {
        return verifyUploadedFileHybrid(new FTPClient(), localPath, remoteFilePath);
    }

    /**
     * Both checks short-circuit, so a size mismatch skips all downloads. The client is
     * disconnected in finally whatever the outcome.
     */
    boolean verifyUploadedFileHybrid(FTPClient client, Path localPath, String remoteFilePath) {
        LOGGER.info(() -> "Starting hybrid verification for uploaded file: " + localPath.getFileName());

        try {
            configureFtpClient(client);
            FTPClientSupport.connectAndLogin(client, host, port, username, password);

            if (!verifySizeMatch(client, localPath, remoteFilePath)) {
                return false;
            }

            return verifySampleChecksums(client, localPath, remoteFilePath);
        } catch (IOException e) {
            LOGGER.error("Hybrid verification error for uploaded file: {}", () -> localPath.getFileName(), () -> e);
            return false;
        } finally {
            FTPClientSupport.disconnect(client);
        }
    }

    private void configureFtpClient(FTPClient client) {
        FTPClientSupport.configureDefaults(client);
    }

    private boolean verifySizeMatch(FTPClient client, Path localPath, String remoteFilePath) throws IOException {
        long localSize = Files.size(localPath);

        FTPClientSupport.RemotePath remote = FTPClientSupport.RemotePath.parse(remoteFilePath);

        // The directory is used as given, including any leading slash, and an empty directory
        // leaves the client in the login directory.
        if (!remote.directory().isEmpty()) {
            boolean changed = client.changeWorkingDirectory(remote.directory());
            if (!changed) {
                LOGGER.warn(() -> "Failed to change to directory: " + remote.directory()
                        + " (FTP reply: " + client.getReplyCode() + ")");
                return false;
            }
        }

        FTPFile[] files = client.listFiles(remote.fileName());
        if (files == null || files.length == 0) {
            LOGGER.warn(() -> "Remote file not found for size verification: " + remoteFilePath
                    + " (FTP reply: " + client.getReplyCode() + ")");
            return false;
        }

        // Only the first listing entry is compared. A length mismatch fails verification before
        // any content is fetched.
        long remoteSize = files[0].getSize();
        if (localSize != remoteSize) {
            LOGGER.warn(() -> "Size mismatch for " + localPath.getFileName() + ": local=" + localSize
                    + " bytes, remote=" + remoteSize + " bytes");
            return false;
        }

        LOGGER.info(() -> "Size verification passed for " + localPath.getFileName() + ": "
                + localSize + " bytes");
        return true;
    }

    private boolean verifySampleChecksums(FTPClient client, Path localPath, String remoteFilePath)
            throws IOException {
        long fileSize = Files.size(localPath);
        long sampleSize = Math.min(SAMPLE_SIZE, fileSize);

        String fileName = FTPClientSupport.RemotePath.parse(remoteFilePath).fileName();

        // For a 10,485,760-byte file, the windows start at 0, at (10,485,760 - 1,048,576) / 2 =
        // 4,718,592 and at 9,437,184. The && chain stops at the first mismatching sample.
        return verifySample(client, localPath, fileName, 0, sampleSize, "First")
                && verifySample(client, localPath, fileName,
                        Math.max(0, (fileSize - SAMPLE_SIZE) / 2), SAMPLE_SIZE, "Middle")
                && verifySample(client, localPath, fileName,
                        Math.max(0, fileSize - SAMPLE_SIZE), SAMPLE_SIZE, "Last");
    }

    private boolean verifySample(FTPClient client, Path localPath, String remoteFileName,
            long offset, long size, String label) throws IOException {
        String localChecksum = calculateLocalSampleChecksum(localPath, offset, size);
        String remoteChecksum = calculateRemoteChecksum(client, remoteFileName, offset, size);

        if (localChecksum.equals(remoteChecksum)) {
            LOGGER.info(() -> label + " sample verification passed for: " + localPath.getFileName());
            return true;
        }

        LOGGER.warn(() -> label + " sample checksum mismatch for: " + localPath.getFileName());
        return false;
    }

    private static String calculateLocalSampleChecksum(Path localPath, long offset, long size)
            throws IOException {
        try (InputStream is = Files.newInputStream(localPath)) {
            is.skip(offset);
            byte[] buffer = new byte[(int) size];
            int bytesRead = is.read(buffer);
            return DigestUtils.sha256Hex(new ByteArrayInputStream(buffer, 0, bytesRead));
        }
    }

    private static String calculateRemoteChecksum(FTPClient client, String remoteFileName,
            long offset, long size) throws IOException {
        // The restart offset makes the server begin the next RETR at this byte.
        client.setRestartOffset(offset);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The download runs from offset to the end of the file into memory, so the first sample
        // fetches the whole file.
        boolean retrieved = client.retrieveFile(remoteFileName, baos);

        if (!retrieved) {
            throw new IOException("Failed to retrieve remote file sample from: " + remoteFileName
                    + " (FTP reply: " + client.getReplyCode() + ")");
        }

        byte[] data = baos.toByteArray();
        // Only the first size bytes of the download are hashed. This makes the remote window match
        // the local window of the same offset and length.
        int length = (int) Math.min(size, data.length);
        return DigestUtils.sha256Hex(new ByteArrayInputStream(data, 0, length));
    }
}
