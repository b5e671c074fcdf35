/*
 * Tests editing, saving and reloading a Configuration, writing properties with ConfigWriter, and
 * masking password values in log output. Edits made with set, setAsString and remove must be
 * exactly what get and keys report. A saved file must reload to the same keys and values.
 */
package ag.leonardo.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

  @TempDir Path dir;

  private static Properties read(Path file) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file)) {
      properties.load(reader);
    }
    return properties;
  }

  @Test
  void savedFileHoldsWhatGetReturns() throws Exception {
    Path first = Files.writeString(dir.resolve("a.properties"), "url=first\nname=a\nold=x\n");
    Path second = Files.writeString(dir.resolve("b.properties"), "url=second\nport=21\n");
    Configuration config = ConfigLoader.from(first, second);

    // set reports whether the value changed. The first call replaces the 21 from the second file;
    // repeating the same value returns false.
    assertTrue(config.set("port", "2121"));
    assertFalse(config.set("port", "2121"));
    // Setting null still counts as a change, and name stays among the keys, as the expected set
    // below shows.
    assertTrue(config.setAsString("name", null));
    assertTrue(config.set("added", "new"));
    config.remove("old");
    assertEquals(Optional.of("2121"), config.get("port"));
    // url still comes from the first file, and old is gone after remove.
    assertEquals(Set.of("url", "name", "port", "added"), config.keys());

    Path saved = dir.resolve("saved.properties");
    config.saveTo(saved);
    Configuration reloaded = ConfigLoader.from(saved);
    // Every key, including name set through null, must reload to the value get gave before saving.
    for (String key : config.keys()) {
      assertEquals(config.get(key), reloaded.get(key), key);
    }
    assertEquals(config.keys(), reloaded.keys());
    // After appendTo, the argument's value for url wins over the receiver's.
    assertEquals(
        Optional.of("second"), ConfigLoader.from(first).appendTo(ConfigLoader.from(second)).get("url"));
  }

  @Test
  void saveWritesBackToTheSinglePathOnly() throws Exception {
    Path file = Files.writeString(dir.resolve("single.properties"), "host=old\n");
    Configuration config = ConfigLoader.from(file);
    config.set("host", "new");

    // A configuration loaded from exactly one path saves back to that path. An empty one has no
    // path to save to and throws IllegalStateException.
    config.save("edited");

    assertEquals("new", read(file).getProperty("host"));
    assertThrows(IllegalStateException.class, () -> ConfigLoader.empty().save());
  }

  @Test
  void writerCreatesFoldersAndWritesHeaderAndKeys() throws Exception {
    Path target = dir.resolve("deep/er/out.properties");
    // try-with-resources closes the writer before the file is read back. putAll stores the integer
    // 21 as the text "21".
    try (ConfigWriter writer = new ConfigWriter(target, "Release settings")) {
      writer.put("host", "localhost");
      writer.putAll(Map.of("port", 21, "user", "dev"));
    }

    // The header is written as a leading comment line, which Properties.load skips.
    assertTrue(Files.readString(target).startsWith("#Release settings"));
    assertEquals(Map.of("host", "localhost", "port", "21", "user", "dev"), read(target));
  }

  @Test
  void passwordValuesAreMasked() {
    // The value under a key naming a password is logged as six stars, while other keys, even a
    // token, are logged as is.
    assertEquals("******", ConfigCommon.safelyLogItem(Map.<Object, Object>entry("db.Password", "secret")));
    assertEquals("secret", ConfigCommon.safelyLogItem(Map.<Object, Object>entry("db.token", "secret")));
  }
}
