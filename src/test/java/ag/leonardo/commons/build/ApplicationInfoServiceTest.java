/*
 * Checks that buildApplicationInfo joins the bundle's build number and date, the operating system
 * name and version, and the running Java version and architecture into one line.
 */
package ag.leonardo.commons.build;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.PropertyResourceBundle;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ApplicationInfoServiceTest {

    @Test
    void describesBuildSystemAndJavaInOneLine() throws Exception {
        var bundle = new PropertyResourceBundle(new StringReader("build.number=42\nbuild.date=2026-12-16\n"));

        String info = ApplicationInfoService.buildApplicationInfo(bundle);

        String system = System.getProperty("os.name") + " " + System.getProperty("os.version");
        // Pattern.quote keeps dots or brackets in the system text literal, while the Java part
        // allows any update digits after the feature number and only x64 or ARM64.
        assertTrue(info.matches("Build: 42 @ 2026-12-16 - " + Pattern.quote(system)
                + " - Java " + Runtime.version().feature() + "[.\\d]* \\((x64|ARM64)\\)"), info);
    }
}
