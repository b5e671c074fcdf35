package ag.leonardo.commons.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration composed of property sources with source tracking.
 *
 * <p>The list of sources is fixed once created; the properties within the sources can be changed
 * with {@link #set(String, String)} and {@link #remove(String)}.
 */
public class Configuration {

  /**
   * Wrapper for properties with their source name for tracking configuration origin.
   *
   * @param properties the loaded properties
   * @param sourceName the name/identifier of the configuration source
   */
  record PropertiesWithSource(Properties properties, String sourceName) {}

  private static final Logger LOGGER = LogManager.getLogger(Configuration.class);

  /** List of properties loaded from files with their source names. Ordered by priority. */
  private final List<PropertiesWithSource> fileProperties;

  /** Optional path associated with this configuration. */
  private Path sourcePath;

  /**
   * Creates a configuration from properties and path.
   *
   * @param properties the properties to use
   * @param sourcePath symbolic path to represent the source of configuration
   */
  public Configuration(Properties properties, Path sourcePath) {
    // A null sourcePath throws NullPointerException here.
    this.fileProperties =
        List.of(new PropertiesWithSource(properties, sourcePath.toString()));
    this.sourcePath = sourcePath;
  }

  /**
   * Creates a configuration from properties.
   *
   * @param properties the initial properties for the configuration
   */
  public Configuration(Properties... properties) {
    // No path is kept, so save() throws; every source is named "file", and no arguments give a
    // configuration with no sources.
    this.fileProperties =
        Arrays.stream(properties)
            .map(props -> new PropertiesWithSource(props, "file"))
            .toList();
  }

  static Configuration fromPropertiesWithSources(List<PropertiesWithSource> propertiesWithSources) {
    return new Configuration(propertiesWithSources);
  }

  private Configuration(List<PropertiesWithSource> propertiesWithSources) {
    // The list is an immutable copy, but the Properties objects inside are the caller's, so set()
    // and remove() change them.
    this.fileProperties = List.copyOf(propertiesWithSources);
  }

  /**
   * Resolves a property key to its value with source tracking, preferring system values.
   *
   * @param key the property key to resolve
   * @return resolution result with value and source information
   */
  public PropertyResolution resolve(final String key) {
    return new PropertyResolution(
        key, fileProperties, PropertyResolution.ResolutionStrategy.PREFER_SYSTEM);
  }

  /**
   * Saves all properties to the associated file path.
   *
   * @throws IOException if file cannot be written
   * @throws IllegalStateException if no path is associated with this configuration
   */
  public void save() throws IOException {
    save(null);
  }

  /**
   * Saves all properties to the associated file path with a comment header.
   *
   * @param comment header comment to write at the beginning of the file
   * @throws IOException if file cannot be written
   * @throws IllegalStateException if no path is associated with this configuration
   */
  public void save(String comment) throws IOException {
    if (sourcePath == null) {
      throw new IllegalStateException("Cannot save configuration without source path");
    }
    saveTo(sourcePath, comment);
  }

  /**
   * Saves all properties to the specified path.
   *
   * @param path the target path to save properties to
   * @throws IOException if file cannot be written
   */
  public void saveTo(Path path) throws IOException {
    saveTo(path, null);
  }

  /**
   * Saves all properties to the specified path with a comment header.
   *
   * @param path the target path to save properties to
   * @param comment header comment to write at the beginning of the file
   * @throws IOException if file cannot be written
   */
  public void saveTo(Path path, String comment) throws IOException {
    try (ConfigWriter writer = new ConfigWriter(path, comment)) {
      // putAll overwrites, so the sources are written from last to first and for a key in several
      // sources the file gets the value of the first, as get() does. All sources are merged into
      // one file.
      fileProperties.reversed().forEach(pws -> writer.putAll(pws.properties()));
    }
  }

  /**
   * Sets a configuration value converting the object using toString(). If the value is null, the
   * key is set to an empty string.
   *
   * @param key the configuration key
   * @param value the value object to set, or null for an empty value
   * @return true if the value was changed, false otherwise
   */
  public boolean setAsString(final String key, Object value) {
    // A null value is passed through and stored as "".
    return (value == null) ? set(key, null) : set(key, value.toString());
  }

  /**
   * Sets a configuration value in the first source containing the key, or in the first source if
   * none contains it. A null value is stored as an empty string.
   *
   * @param key the configuration key
   * @param value the value to set
   * @return true if the value was changed, false otherwise
   */
  public boolean set(final String key, String value) {
    if (fileProperties.isEmpty()) {
      throw new IllegalStateException("Cannot set property on configuration with no file sources");
    }

    // Null becomes "", so set(k, null) on a missing key still adds the key and returns true.
    String normalizedValue = (value == null) ? "" : value;

    // Find the properties that already contains the key, or use the first one
    PropertiesWithSource targetFile =
        fileProperties.stream()
            .filter(pws -> pws.properties().containsKey(key))
            .findFirst()
            .orElse(fileProperties.getFirst());

    String currentValue = targetFile.properties().getProperty(key);
    // currentValue is null for a missing key and normalizedValue never is, so a missing key is
    // always written.
    if (Objects.equals(currentValue, normalizedValue)) {
      return false; // No change needed
    }

    targetFile.properties().setProperty(key, normalizedValue);
    LOGGER.debug(
        () ->
            "Property set: " + key + " = " + ConfigCommon.safelyLogItem(key, normalizedValue));
    return true;
  }

  /**
   * Removes a configuration value.
   *
   * @param key the configuration key to remove
   */
  public void remove(final String key) {
    // Remove from all sources since we're removing from the configuration
    fileProperties.forEach(pws -> pws.properties().remove(key));
    LOGGER.debug(() -> "Property removed: " + key);
  }

  /**
   * Gets a property value using the simple hierarchy: file properties only.
   *
   * <p>This method searches through all file properties sources in order and returns the first
   * match. It is suitable for simple configuration scenarios where only file-based properties are
   * needed.
   *
   * @param key the property key
   * @return Optional containing the property value if found, empty otherwise
   */
  public Optional<String> get(final String key) {
    // Unlike resolve, this reads the files only; an empty string counts as found and stops the
    // search.
    return fileProperties.stream()
        .map(pws -> pws.properties().getProperty(key))
        .filter(Objects::nonNull)
        .findFirst();
  }

  /**
   * Returns the source path associated with this configuration.
   *
   * @return Optional containing the source path, or empty if none associated
   */
  public Optional<Path> sourcePath() {
    return Optional.ofNullable(sourcePath);
  }

  /**
   * Checks if this configuration has no properties loaded.
   *
   * @return {@code true} if no properties are loaded, {@code false} otherwise
   */
  public boolean isEmpty() {
    // Also true when there are no sources at all.
    return fileProperties.stream().allMatch(pws -> pws.properties().isEmpty());
  }

  /**
   * Returns all unique keys in this configuration from all sources.
   *
   * <p>This method collects keys from all property sources without duplicates.
   *
   * @return set of all unique keys
   */
  public Set<String> keys() {
    // stringPropertyNames skips entries whose key or value is not a String; the returned set is
    // detached from the sources.
    return fileProperties.stream()
        .flatMap(pws -> pws.properties().stringPropertyNames().stream())
        .collect(Collectors.toSet());
  }

  /**
   * Creates a new configuration by combining properties from both configurations.
   *
   * <p>The sources of the target configuration come first and therefore take precedence over the
   * sources of the current configuration.
   *
   * @param target the configuration to append to
   * @return a new Configuration with properties from both sources
   */
  public Configuration appendTo(Configuration target) {
    // The result shares the Properties objects of both, so set() on it changes them; no sourcePath
    // is carried over, so its save() throws.
    List<PropertiesWithSource> combined =
        Stream.concat(target.fileProperties.stream(), this.fileProperties.stream()).toList();
    return Configuration.fromPropertiesWithSources(combined);
  }
}
