/*
 * Runs FTPFileUploader, FTPFileVerifier and FTPUploader against one embedded server that all tests
 * share. Each test therefore writes to its own remote folder, while each gets a fresh local
 * folder. Results are checked by reading the bytes the server stored under home. The tests show
 * that directory trees are rebuilt remotely and that older releases of the same name are removed
 * only when asked. They also show that checksum sidecars hold the local SHA-256 and that hybrid
 * verification catches both size and content changes.
 */
package ag.leonardo.commons.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.commons.checksum.ChecksumCalculator;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the FTP jobs against a real Apache FtpServer on a free loopback port.
 */
class FtpJobsTest {

    /**
     * Static, so it lasts for the whole class like the server started once in startServer.
     */
    @TempDir
    static Path home;

    /**
     * A fresh folder per test, so local files from one test never end up in another test's
     * directory upload.
     */
    @TempDir
    Path local;

    private static FtpServer server;

    /**
     * The port the system picked, read back after the server starts and used by every client
     * below.
     */
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        var serverFactory = new FtpServerFactory();
        var listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("localhost");
        // Port 0 lets the system choose any free port, so runs do not clash over a fixed one.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        // One properties-backed user, dev with password secret, homed at the shared folder.
        // Without WritePermission the server would refuse uploads.
        var userManager = new PropertiesUserManagerFactory().createUserManager();
        var user = new BaseUser();
        user.setName("dev");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        server = serverFactory.createServer();
        server.start();
        // Read only after start, because the listener was configured with port 0 and binds the
        // real port when it starts.
        port = serverFactory.getListener("default").getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * removePreviousReleases decides whether an upload deletes older versions of the same file
     * name in the target folder.
     */
    private static FTPFileUploader uploader(boolean removePreviousReleases) {
        return new FTPFileUploader("localhost", "dev", "secret", port, removePreviousReleases);
    }

    private Path write(String name, byte[] content) throws Exception {
        Path file = local.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /**
     * Seeding Random with the size gives the same bytes for a given size on every run, while
     * different sizes get different bytes.
     */
    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    void uploadsDirectoryTreeIntoNewRemoteFolders() throws Exception {
        byte[] top = randomBytes(70_000);
        byte[] nested = randomBytes(1_000);
        write("tree/top.bin", top);
        write("tree/sub/nested.bin", nested);

        // dir/v1 does not yet exist on the server, so the uploader must create dir, v1 and sub
        // itself.
        assertTrue(uploader(false).upload(local.resolve("tree"), "dir/v1"));

        assertArrayEquals(top, Files.readAllBytes(home.resolve("dir/v1/top.bin")));
        assertArrayEquals(nested, Files.readAllBytes(home.resolve("dir/v1/sub/nested.bin")));
    }

    @Test
    void removesOnlyOlderVersionsOfTheSameName() throws Exception {
        Path rel = Files.createDirectories(home.resolve("rel"));
        // app-1.1.zip and its sha256 sidecar are an older version of app, while application.zip
        // merely begins with the same letters and must survive.
        for (String name : List.of("app-1.1.zip", "app-1.1.zip.sha256", "application.zip")) {
            Files.writeString(rel.resolve(name), name);
        }
        Path zip = write("app-1.2.zip", randomBytes(5_000));

        // With removal on, uploading app-1.2.zip deletes app-1.1.zip and its sidecar but leaves
        // the unrelated name alone.
        assertTrue(uploader(true).upload(zip, "rel/app-1.2.zip"));

        assertFalse(Files.exists(rel.resolve("app-1.1.zip")));
        assertFalse(Files.exists(rel.resolve("app-1.1.zip.sha256")));
        assertTrue(Files.exists(rel.resolve("application.zip")));
        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(rel.resolve("app-1.2.zip")));
    }

    @Test
    void directoryUploadWithRemovalKeepsEveryFileItUploads() throws Exception {
        byte[] older = randomBytes(2_000);
        byte[] newer = randomBytes(3_000);
        write("batch/app-1.0.zip", older);
        write("batch/app-1.1.zip", newer);

        // Both files look like versions of app, yet removal during a directory upload must not
        // delete the 1.0 file that the same upload has just put there.
        assertTrue(uploader(true).upload(local.resolve("batch"), "batch"));

        assertArrayEquals(older, Files.readAllBytes(home.resolve("batch/app-1.0.zip")));
        assertArrayEquals(newer, Files.readAllBytes(home.resolve("batch/app-1.1.zip")));
    }

    @Test
    void checksumSidecarHoldsTheLocalSha256() throws Exception {
        Path file = write("tool.jar", randomBytes(3_000));

        // Writes tool.jar.sha256 next to the remote path. The exact string compare shows it holds
        // only the hex digest, with no file name and no newline.
        uploader(false).uploadChecksumSidecar(file, "side/tool.jar");

        assertEquals(ChecksumCalculator.calculate(file),
                Files.readString(home.resolve("side/tool.jar.sha256")));
    }

    @Test
    void hybridVerificationComparesSizeAndEverySample() throws Exception {
        var verifier = new FTPFileVerifier("localhost", "dev", "secret", port);
        // A 3 MiB file, that is 3,145,728 bytes, gives the verifier room to sample several
        // regions.
        Path big = write("big.bin", randomBytes(3 * 1024 * 1024));
        assertTrue(uploader(false).upload(big, "verify/big.bin"));

        assertTrue(verifier.verifyUploadedFileHybrid(big, "verify/big.bin"));

        // One byte inside the middle sample, same size.
        try (var remote = new RandomAccessFile(home.resolve("verify/big.bin").toFile(), "rw")) {
            // Offset 1,500,000 lies close to the middle of the 3,145,728 bytes. XOR with 0xFF
            // flips every bit of that byte, so its content surely changes while the size stays the
            // same.
            remote.seek(1_500_000);
            int old = remote.read();
            remote.seek(1_500_000);
            remote.write(old ^ 0xFF);
        }
        assertFalse(verifier.verifyUploadedFileHybrid(big, "verify/big.bin"));
        // A 10-byte local file against the 3 MiB remote file fails on size alone.
        assertFalse(verifier.verifyUploadedFileHybrid(write("short.bin", randomBytes(10)), "verify/big.bin"));
    }

    @Test
    void releaseUploadReadsItsSettingsFile() throws Exception {
        // These are the keys FTPUploader reads from the file named by the ftp.configuration.file
        // system property, here including removal of previous releases.
        Path settings = write("ftp.properties", ("ftp.host=localhost\nftp.port=" + port
                + "\nftp.username=dev\nftp.password=secret\nftp.remove.previous.releases=true\n").getBytes());
        System.setProperty("ftp.configuration.file", settings.toString());
        Path rel = Files.createDirectories(home.resolve("release"));
        Files.writeString(rel.resolve("tool-1.0.zip"), "old");
        Path zip = write("tool-2.0.zip", randomBytes(4_000));

        // Paths are passed as strings, as on the command line. The same call also writes the
        // sidecar and removes tool-1.0.zip because the settings turn removal on.
        new FTPUploader().upload(zip.toString(), "release/tool-2.0.zip");

        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(rel.resolve("tool-2.0.zip")));
        assertEquals(ChecksumCalculator.calculate(zip), Files.readString(rel.resolve("tool-2.0.zip.sha256")));
        assertFalse(Files.exists(rel.resolve("tool-1.0.zip")));
    }
}
