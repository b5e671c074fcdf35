/*
 * Tests how ConfigLoader merges property sources, which named instances pick up which files, and
 * how values are looked up. A source given earlier wins on a shared key, and later sources only
 * fill in keys the earlier ones lack. Named instances read properties files from the test
 * classpath, or come back empty when there is no such file. Lookups through resolve prefer a JVM
 * system property, so tests that set one clear it in finally to keep it from reaching other tests.
 */
package ag.leonardo.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.commons.Feature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {

  @TempDir Path dir;

  private Path file(String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content);
  }

  @Test
  void earlierSourcesWinAndLaterOnesFillIn() throws Exception {
    Path first = file("first.properties", "url=first\n");
    Path second = file("second.properties", "url=second\nonly.second=yes\n");

    Configuration config =
        ConfigLoader.from(ConfigSource.path(first), ConfigSource.path(second));

    assertEquals(Optional.of("first"), config.get("url"));
    assertEquals(Optional.of("yes"), config.get("only.second"));
    // The Path overload follows the same order rule: swapping the two files swaps which value for
    // url wins.
    assertEquals(Optional.of("second"), ConfigLoader.from(second, first).get("url"));
  }

  @Test
  void onlyLeonardoPropertiesGetsThePrefix() {
    // The expected values come from properties files on the test classpath. Only the leonardo
    // instance finds the leonardo. keys, and it does not find the bare url.
    ConfigLoader leonardo = ConfigLoader.fetchLeonardoConfigInstance();
    assertEquals(Optional.of("https://leonardo.example"), leonardo.findProperty("leonardo.url"));
    assertEquals(Optional.of("kept"), leonardo.findProperty("leonardo.name"));
    assertEquals(Optional.empty(), leonardo.findProperty("url"));

    ConfigLoader configure = ConfigLoader.fetchConfigureConfigInstance();
    assertEquals(Optional.of("https://configure.example"), configure.findProperty("url"));
    assertEquals(Optional.empty(), configure.findProperty("leonardo.url"));
  }

  @Test
  void missingFilesGiveEmptyLoaders() {
    // Without a matching file these loaders hold no keys, and they do not fail.
    assertTrue(ConfigLoader.fetchVertigoConfigInstance().isEmpty());
    assertTrue(ConfigLoader.fetchSuvaWebservicesConfigInstance().isEmpty());
    // A path that does not exist likewise gives an empty configuration, not an exception.
    assertTrue(ConfigLoader.createConfigInstance(Path.of("no/such.properties")).getConfiguration().isEmpty());
  }

  @Test
  void classpathComesBeforeTheWorkingDirectory() throws Exception {
    // These files go into the real working directory, not the temp folder, because that is where
    // the loader looks. The finally block deletes them even when an assertion fails.
    Path shadowed = Files.writeString(Path.of("origin.properties"), "origin=working-directory\n");
    Path workingOnly = Files.writeString(Path.of("working-only.properties"), "origin=working-directory\n");
    try {
      // A file of the same name on the test classpath holds origin=classpath, and that copy wins
      // over the working directory one.
      assertEquals(Optional.of("classpath"), ConfigLoader.from("origin.properties").get("origin"));
      assertEquals(
          Optional.of("working-directory"),
          ConfigLoader.createConfigInstance("working-only.properties").findProperty("origin"));
    } finally {
      Files.delete(shadowed);
      Files.delete(workingOnly);
    }
  }

  @Test
  void systemPropertyWinsAndValuesAreTyped() throws Exception {
    Path first = file("typed.properties", "port=2121\nflag=TRUE\ntext=abc\n");
    Path second = file("fallback.properties", "port=21\nfallback=yes\n");
    ConfigLoader loader = ConfigLoader.createConfigInstance(first, second);
    Configuration config = loader.getConfiguration();

    // Values are typed on request: 2121 parses as an int, TRUE counts as true, and fallback comes
    // from the second file because the first lacks it.
    assertEquals(Optional.of(2121), loader.resolve("port").asInt());
    assertEquals(Optional.of(true), config.resolve("flag").asBoolean());
    assertEquals(Optional.of("yes"), config.resolve("fallback").asString());
    // abc is neither a number nor a boolean, so both conversions give empty instead of throwing.
    assertEquals(Optional.empty(), loader.resolve("text").asInt());
    assertEquals(Optional.empty(), config.resolve("text").asBoolean());
    assertEquals(Optional.empty(), loader.resolve("absent").asString());

    // Each resolve call looks the key up afresh, so the same loader now yields 9000 rather than
    // the file's 2121.
    System.setProperty("port", "9000");
    try {
      assertEquals(Optional.of(9000), loader.resolve("port").asInt());
      assertEquals(Optional.of("9000"), config.resolve("port").asString());
    } finally {
      System.clearProperty("port");
    }
  }

  @Test
  void featureFollowsFileThenSystemPropertyThenDefault() throws Exception {
    ConfigLoader loader =
        ConfigLoader.createConfigInstance(file("features.properties", "feature.upload=false\n"));

    // The file's false overrides the default true.
    assertTrue(new Feature(loader, "feature.upload", true).isInactive());
    // A key missing from both the file and the system properties falls back to the default true.
    assertTrue(new Feature(loader, "feature.absent", true).isActive());
    // A system property of true beats the file's false and the default false.
    System.setProperty("feature.upload", "true");
    try {
      assertTrue(new Feature(loader, "feature.upload", false).isActive());
    } finally {
      System.clearProperty("feature.upload");
    }
  }
}
