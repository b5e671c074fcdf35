package ag.leonardo.commons.config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A file writer for collecting properties and writing them to a file. This class supports
 * AutoCloseable for use in try-with-resources statements.
 *
 * <p>Example usage:
 *
 * <pre>{@code
 * try (ConfigWriter writer = new ConfigWriter(filePath, "Configuration")) {
 *     writer.put("host", "localhost");
 *     writer.put("port", "9080");
 * } // File is automatically written when closing the resource
 * }</pre>
 */
public final class ConfigWriter implements AutoCloseable {

  /** Logger for file operations. */
  private static final Logger LOGGER = LogManager.getLogger(ConfigWriter.class);

  /** Properties collection for storing key-value pairs. */
  private final Properties properties = new Properties();

  /** Path to the target file for writing properties. */
  private final Path filePath;

  /** Header comment for the properties file. */
  private String propertiesHeaderComment;

  /**
   * Constructs a new ConfigWriter for the specified file path. The file does not need to
   * exist yet - it will be created when write() is called.
   *
   * @param filePath the path where the properties file will be written
   * @param propertiesHeaderComment comment to be written at the beginning of the file, can be null
   */
  public ConfigWriter(File filePath, String propertiesHeaderComment) {
    this(filePath);
    // Assigned after this(...), which must come first, so the header field cannot be final.
    this.propertiesHeaderComment = propertiesHeaderComment;
  }

  /**
   * Constructs a new ConfigWriter for the specified file path. The file does not need to
   * exist yet - it will be created when write() is called.
   *
   * @param filePath the path where the properties file will be written
   * @param propertiesHeaderComment comment to be written at the beginning of the file, can be null
   */
  public ConfigWriter(Path filePath, String propertiesHeaderComment) {
    this(filePath);
    this.propertiesHeaderComment = propertiesHeaderComment;
  }

  /**
   * Constructs a new ConfigWriter for the specified file path. The file does not need to
   * exist yet - it will be created when write() is called.
   *
   * @param filePath the path where the properties file will be written
   */
  public ConfigWriter(File filePath) {
    // toURI resolves a relative File against the current working directory at construction time.
    this(Paths.get(filePath.toURI()));
  }

  /**
   * Constructs a new ConfigWriter for the specified file path. The file does not need to
   * exist yet - it will be created when write() is called.
   *
   * @param filePath the path where the properties file will be written
   */
  public ConfigWriter(Path filePath) {
    this.filePath = filePath;
    LOGGER.debug(() -> "ConfigWriter initialized for file: " + filePath);
  }

  /**
   * Adds a property to the collection. If a property with the same key already exists, its value
   * will be overwritten.
   *
   * @param key the property key
   * @param value the property value
   */
  public void put(String key, String value) {
    // Properties rejects null keys and values with NullPointerException.
    properties.setProperty(key, value);
    LOGGER.debug(() -> "Property added: " + key + " = " + ConfigCommon.safelyLogItem(key, value));
  }

  /**
   * Adds all properties from a map to the collection. All keys and values are converted to strings.
   * If a property with the same key already exists, its value will be overwritten.
   *
   * @param map the map of properties to add
   */
  public void putAll(Map<?, ?> map) {
    map.forEach(
        (key, value) -> {
          // String.valueOf turns null into "null", so null entries are stored as that text instead
          // of failing.
          String keyStr = String.valueOf(key);
          String valueStr = String.valueOf(value);
          put(keyStr, valueStr);
        });

    // Counts map entries, not stored keys: distinct keys with the same text, such as 1 and "1",
    // collapse into one property.
    LOGGER.info(() -> "Added " + map.size() + " properties");
  }

  /**
   * Writes all collected properties to the file. Creates parent directories if they don't exist.
   * This method is automatically called when using try-with-resources.
   *
   * @throws IOException if an I/O error occurs during file writing
   */
  public void write() throws IOException {

    // Create parent directories if needed
    Path parent = filePath.getParent();
    if (parent != null) {
      // Succeeds when the directories already exist.
      Files.createDirectories(parent);
    }

    // Default options create or truncate, so afterwards the file holds only the collected
    // properties.
    try (OutputStream outputStream = Files.newOutputStream(filePath)) {
      // A null comment writes no header line; store always adds a timestamp comment, and key order
      // in the file is not defined.
      properties.store(outputStream, propertiesHeaderComment);
      LOGGER.info(() -> "Properties written successfully to: " + filePath);
    } catch (IOException e) {
      LOGGER.error("Failed to write properties to file: {}, {}", () -> filePath, () -> e);
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    // Writing on close means an exception in a try-with-resources body still writes what was
    // collected; calling write() and then close() writes the file twice.
    write();
  }
}
