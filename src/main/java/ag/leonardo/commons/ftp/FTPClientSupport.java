/*
 * Shared FTP session steps for the uploader and the verifier. Callers apply configureDefaults to a
 * fresh client, then connectAndLogin inside a try block, and call disconnect from finally.
 * RemotePath splits a slash-separated remote path into the directory to enter and the bare name to
 * transfer.
 */
package ag.leonardo.commons.ftp;

import java.io.IOException;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared connection, session, and remote-path handling for the FTP services.
 */
final class FTPClientSupport {

    private static final Logger LOGGER = LogManager.getLogger(FTPClientSupport.class);

    /**
     * Timeout for opening the control connection, in milliseconds.
     */
    static final int CONNECT_TIMEOUT_MS = 30_000;

    /**
     * Timeout while waiting on a data connection during a transfer, in milliseconds.
     */
    static final int DATA_TIMEOUT_MS = 60_000;

    private FTPClientSupport() {
        // Utility holder
    }

    static void configureDefaults(FTPClient client) {
        client.setConnectTimeout(CONNECT_TIMEOUT_MS);
        client.setDataTimeout(Duration.ofMillis(DATA_TIMEOUT_MS));
    }

    static void connectAndLogin(FTPClient client, String host, int port, String username, String password)
            throws IOException {
        LOGGER.debug(() -> "Connecting to FTP server: " + host + ":" + port);
        client.connect(host, port);

        // connect returns normally even when the server greets with a refusal code, so the reply
        // is checked here and any non-2xx code becomes an IOException.
        int replyCode = client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(replyCode)) {
            throw new IOException("FTP server refused connection: " + replyCode);
        }

        boolean loginSuccess = client.login(username, password);
        if (!loginSuccess) {
            throw new IOException("FTP login failed: " + client.getReplyString());
        }

        // Passive mode is set after connect because connecting resets the client to active mode.
        // Binary is the default, and the checksum sidecar upload switches to ASCII afterwards.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        LOGGER.debug(() -> "FTP connection established, passive mode enabled, binary transfer mode set");
    }

    static void disconnect(FTPClient client) {
        if (client == null || !client.isConnected()) {
            return;
        }
        // Logout and disconnect are tried separately so the socket is still closed when logout
        // fails. Both errors are only logged, so a call from finally never hides the caller's own
        // result.
        try {
            LOGGER.debug(() -> "Disconnecting from FTP server");
            client.logout();
        } catch (IOException e) {
            LOGGER.debug(() -> "Error during FTP logout: " + e.getMessage());
        }
        try {
            client.disconnect();
        } catch (IOException e) {
            LOGGER.debug(() -> "Error during FTP disconnect: " + e.getMessage());
        }
    }

    record RemotePath(String directory, String fileName) {

        /**
         * Only a slash past the first character splits the path. "releases/app.zip" gives
         * directory "releases" and name "app.zip", while "app.zip" gives an empty directory and
         * the whole string as the name.
         */
        static RemotePath parse(String remoteFilePath) {
            int lastSlash = remoteFilePath.lastIndexOf('/');
            String dir = lastSlash > 0 ? remoteFilePath.substring(0, lastSlash) : "";
            String name = lastSlash > 0 ? remoteFilePath.substring(lastSlash + 1) : remoteFilePath;
            return new RemotePath(dir, name);
        }
    }
}
