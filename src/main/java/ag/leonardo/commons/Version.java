package ag.leonardo.commons;

import java.util.Arrays;

/**
 * A semantic version representation.
 */
public record Version(int major, int minor, int patch, int build, String qualifier) implements Comparable<Version> {

    /**
     * Creates a version without build number.
     */
    public Version(int major, int minor, int patch) {
        this(major, minor, patch, 0, null);
    }

    /**
     * Creates a version with build number but no qualifier.
     */
    public Version(int major, int minor, int patch, int build) {
        this(major, minor, patch, build, null);
    }

    /**
     * Parts are joined with dots and parsed by the rule below, so of("1", "", "3") becomes "1..3",
     * giving 1.0.3.
     */
    public static Version of(String major, String minor, String patch) {
        return of(String.format("%s.%s.%s", major, minor, patch));
    }

    /**
     * Parses a version string into a Version record.
     *
     * @param versionString the version string (e.g., "1.2.3", "1.2.3.4", "1.2.3-beta", "1.2.3.4-RC1")
     * @return a new Version instance
     * @throws IllegalArgumentException if the version string is not in the correct format
     */
    public static Version of(String versionString) {
        // Split on dash to separate numeric part from qualifier
        String[] dashParts = versionString.split("-", 2);
        String numericPart = dashParts[0];
        // The split is limited to two parts, so only the first dash separates: "1.2.3-rc-1" keeps
        // the qualifier "rc-1".
        String qualifier = dashParts.length > 1 ? dashParts[1] : null;

        // Parse numeric version (major.minor.patch or major.minor.patch.build)
        var parts = Arrays.stream(numericPart.split("\\."))
                .map(x -> x.trim().isEmpty() ? "0" : x)
                .mapToInt(Integer::parseInt)
                .toArray();

        // Blank segments count as 0. A non-numeric segment throws NumberFormatException from
        // parseInt, not the message below. Trailing empty segments are dropped by split, so "1.2."
        // has two parts and is rejected.
        return switch (parts.length) {
            case 3 -> new Version(parts[0], parts[1], parts[2], 0, qualifier);
            case 4 -> new Version(parts[0], parts[1], parts[2], parts[3], qualifier);
            default -> throw new IllegalArgumentException(
                    "Version must be in format major.minor.patch or major.minor.patch.build: " + versionString);
        };
    }

    /**
     * The qualifier plays no part, so 1.2.3-beta compares equal to 1.2.3, while the record's
     * equals tells them apart.
     */
    @Override
    public int compareTo(Version other) {
        // Compare numeric components first
        int majorComp = Integer.compare(this.major, other.major);
        if (majorComp != 0) return majorComp;
        
        int minorComp = Integer.compare(this.minor, other.minor);
        if (minorComp != 0) return minorComp;
        
        int patchComp = Integer.compare(this.patch, other.patch);
        if (patchComp != 0) return patchComp;
        
        // Compare build numbers
        return Integer.compare(this.build, other.build);
    }

    /**
     * Checks if this version is greater than or equal to the other version.
     *
     * @param other the other version to compare against
     * @return true if this version is greater than or equal to the other
     */
    public boolean isGreaterThanOrEqualTo(Version other) {
        return this.compareTo(other) >= 0;
    }

    @Override
    public String toString() {
        String base;
        if (build > 0) {
            base = String.format("%s.%s.%s.%s", major, minor, patch, build);
        } else {
            base = String.format("%s.%s.%s", major, minor, patch);
        }

        if (qualifier != null && !qualifier.isEmpty()) {
            return base + "-" + qualifier;
        }
        return base;
    }
}
