/*
 * Checks that Version parses dotted text with an optional dash suffix and prints it back
 * unchanged. It also checks that versions order numerically part by part and that only three or
 * four numeric parts are accepted.
 */
package ag.leonardo.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void parsesComparesAndPrintsBack() {
        Version version = Version.of("1.2.3.4-RC1");
        assertEquals(new Version(1, 2, 3, 4, "RC1"), version);
        assertEquals("1.2.3.4-RC1", version.toString());
        // A suffix that itself holds dashes, here rc-1, must survive the round trip intact.
        assertEquals("1.2.3-rc-1", Version.of("1.2.3-rc-1").toString());

        // Parts compare as numbers, not as text: 10 beats 9 here, though "1.10" sorts before "1.9"
        // as a string.
        assertTrue(Version.of("1.10.0").compareTo(Version.of("1.9.9")) > 0);
        // A version without a suffix counts as at least the same numbers with a beta suffix.
        assertTrue(Version.of("1", "2", "3").isGreaterThanOrEqualTo(Version.of("1.2.3-beta")));
        assertFalse(Version.of("1.2.3").isGreaterThanOrEqualTo(Version.of("1.2.3.1")));
    }

    @Test
    void refusesOtherThanThreeOrFourParts() {
        assertThrows(IllegalArgumentException.class, () -> Version.of("1.2"));
        assertThrows(IllegalArgumentException.class, () -> Version.of("1.2.3.4.5"));
    }
}
