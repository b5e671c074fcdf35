/*
 * Builds a one-line description of the running build, operating system and Java runtime.
 * buildApplicationInfo takes the build number and date from the given resource bundle and reads
 * the OS name and version from system properties. It then appends a hardware architecture suffix
 * and a JVM architecture suffix. The hardware suffix comes from sysctl on macOS and from
 * environment variables on Windows, and is empty elsewhere. Hardware values on Windows and the JVM
 * value pass through normalizeArchitecture, so different spellings of one architecture print
 * alike.
 */
package ag.leonardo.commons.build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ApplicationInfoService {

    private static final Logger LOGGER = LogManager.getLogger(ApplicationInfoService.class);

    private ApplicationInfoService() {}

    /**
     * The bundle must contain build.number and build.date, otherwise ResourceBundle.getString
     * throws MissingResourceException. Each architecture part already starts with a space, so the
     * template places it right after the version, e.g. "... 14.2 (Apple Silicon) - Java 21.0.2
     * (ARM64)".
     */
    public static String buildApplicationInfo(ResourceBundle bundle) {
        final var osName = System.getProperty("os.name");
        final var osVersion = System.getProperty("os.version");
        final var osArchInfo = determineOsArchitecture(osName);
        final var javaVersion = determineJavaVersion();
        final var javaArchInfo = determineJavaArchitecture();
        return "Build: %s @ %s - %s %s%s - Java %s%s"
                .formatted(bundle.getString("build.number"), bundle.getString("build.date"), osName, osVersion, osArchInfo, javaVersion, javaArchInfo);
    }

    static String determineJavaVersion() {
        // Joins only the numeric version parts, e.g. [21, 0, 2] becomes "21.0.2"; pre-release and
        // build information are left out.
        return Runtime.version().version().stream()
                .map(String::valueOf)
                .collect(Collectors.joining("."));
    }

    private static String determineOsArchitecture(String osName) {
        if(isMacOS(osName)) {
            return detectMacHardwareArchitecture().map(arch -> " (%s)".formatted(arch)).orElse("");
        } else if (isWindows(osName)) {
            return detectWindowsHardwareArchitecture().map(arch -> " (%s)".formatted(arch)).orElse("");
        }
        return "";
    }

    private static String determineJavaArchitecture() {
        // os.arch describes the JVM, which can differ from the hardware, e.g. an x64 JVM running
        // on Apple Silicon.
        final var javaArch = System.getProperty("os.arch");
        final var normalized = normalizeArchitecture(javaArch);
        return " (%s)".formatted(normalized);
    }

    private static Optional<String> detectMacHardwareArchitecture() {
        try {
            final var process = new ProcessBuilder("sysctl", "-n", "hw.optional.arm64").start();
            try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                final var output = reader.readLine();
                // sysctl prints 1 on Apple Silicon, and any other first line counts as Intel. No
                // output or a nonzero exit status yields empty, and any exception, such as a
                // missing command, is logged at trace and also yields empty.
                if (output != null && process.waitFor() == 0) {
                    return Optional.of("1".equals(output.trim()) ? "Apple Silicon" : "Intel");
                }
            }
        } catch (Exception e) {
            LOGGER.trace(() -> "Could not detect Mac hardware architecture: " + e.getMessage());
        }
        return Optional.empty();
    }

    private static Optional<String> detectWindowsHardwareArchitecture() {
        // PROCESSOR_ARCHITEW6432 is set only for 32-bit processes on 64-bit Windows and names the
        // real hardware, so it takes precedence over PROCESSOR_ARCHITECTURE.
        final var arch = Optional.ofNullable(System.getenv("PROCESSOR_ARCHITEW6432"))
                .orElseGet(() -> System.getenv("PROCESSOR_ARCHITECTURE"));
        return Optional.ofNullable(arch).map(ApplicationInfoService::normalizeArchitecture);
    }

    static String normalizeArchitecture(String architecture) {
        // Matching ignores case, e.g. AMD64 becomes x64, while unknown values are returned with
        // their original casing.
        return switch (architecture.toLowerCase()) {
            case "x86_64", "amd64" -> "x64";
            case "aarch64", "arm64" -> "ARM64";
            case "x86", "i386", "i686" -> "x86";
            default -> architecture;
        };
    }

    static boolean isMacOS(String osName) {
        return osName.toLowerCase().contains("mac");
    }

    static boolean isWindows(String osName) {
        return osName.toLowerCase().contains("windows");
    }
}
