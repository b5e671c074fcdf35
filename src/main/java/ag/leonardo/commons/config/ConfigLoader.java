package ag.leonardo.commons.config;

import ag.leonardo.commons.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration loader with caching of loaded sources.
 * <p>
 * Features:
 *
 * <ul>
 *   <li>Singleton pattern with content-based caching
 *   <li>System-wide property caching to handle multiple instances of the same file
 *   <li>Property access with Optional return types
 *   <li>Automatic logging of loaded properties and failed sources
 *   <li>Secure logging (hiding passwords)
 * </ul>
 *
 * <p>Usage examples:
 *
 * <pre>{@code
 * // Load from classpath or file system:
 * Configuration config = ConfigLoader.from("app.properties");
 *
 * // Or use internal configuration:
 * ConfigLoader loader = ConfigLoader.fetchLeonardoConfigInstance();
 * Optional<String> apiKey = loader.findProperty("google.geolocator.key");
 * }</pre>
 */
public class ConfigLoader {

  /** Logger for configuration loading and security events. */
  private static final Logger LOGGER = LogManager.getLogger(ConfigLoader.class);

  /**
   * The trailing dot is part of the prefix, so "leonardo.url" is kept as is while "leonardourl"
   * becomes "leonardo.leonardourl".
   */
  private static final String LEONARDO_PREFIX = "leonardo.";

  /**
   * Cache of Configuration instances for singleton pattern. Key: source cache keys joined by ";",
   * Value: Configuration instance
   */
  private static final Map<String, Configuration> instances = new ConcurrentHashMap<>();

  /**
   * System-wide cache of loaded properties to handle multiple instances of the same file. Key:
   * cache key of the source, Value: Properties object loaded from that source
   */
  private static final Map<String, Properties> propertiesCache = new ConcurrentHashMap<>();

  /** Underlying configuration for property lookups. */
  private final Configuration configuration;

  /** Private constructor to force use of static factory methods. */
  private ConfigLoader() {
    configuration = empty();
  }

  private ConfigLoader(Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * Creates a configuration from the specified sources.
   *
   * <p>Ordered by priority (first to last).
   *
   * @param sources configuration sources; an empty configuration is returned if none are given
   * @return the cached configuration for the given sources
   */
  public static Configuration from(ConfigSource... sources) {
    // No sources yields a new, uncached empty configuration on every call.
    if (sources.length == 0) {
      return empty();
    }

    // Create cache key from all sources
    String cacheKey =
        Arrays.stream(sources).map(ConfigSource::cacheKey).collect(Collectors.joining(";"));

    // Return cached instance if exists
    return instances.computeIfAbsent(
        cacheKey,
        k -> {
          // Load properties with caching
          List<Configuration.PropertiesWithSource> propertiesList = new ArrayList<>();
          // Source order is part of the instance key, so ("a", "b") and ("b", "a") give separate
          // configurations that still share their Properties objects through the per-source cache.
          for (ConfigSource source : sources) {
            String sourceCacheKey = source.cacheKey();
            // A source is loaded at most once per cache key for the life of the class, and a
            // failed load is cached as empty Properties and never retried. Sources with equal
            // keys, such as two path(Path.of("app.properties")), share one object.
            Properties properties =
                propertiesCache.computeIfAbsent(
                    sourceCacheKey, key -> safelyLoadSource(source, sourceCacheKey));

            // Empty sources are left out of the priority list, so set() writes into the first
            // non-empty one; outside the single-path case, if all are empty there are no sources
            // and set() throws. Cached Properties are shared, so set() on one configuration
            // changes every configuration built on the same source.
            if (properties != null && !properties.isEmpty()) {
              propertiesList.add(new Configuration.PropertiesWithSource(properties, sourceCacheKey));
            }
          }

          // Keep the path associated with the configuration for a single PathSource
          if (sources.length == 1 && sources[0] instanceof ConfigSource.PathSource pathSource) {
            // Only a single PathSource keeps its path, which is what lets save() work; several
            // sources or a file name give a configuration whose save() throws
            // IllegalStateException.
            Path path = pathSource.path();
            // An empty or failed file gets fresh Properties here rather than the cached object, so
            // later changes to it are not shared.
            return propertiesList.isEmpty()
                ? empty(path)
                : new Configuration(propertiesList.getFirst().properties(), path);
          }

          return Configuration.fromPropertiesWithSources(propertiesList);
        });
  }

  private static Properties safelyLoadSource(ConfigSource source, String sourceCacheKey) {
    try {
      return source.load();
    } catch (Exception e) {
      // Only the message is logged, not the stack trace; the empty result is what gets cached.
      LOGGER.warn(() -> "Failed to load from '" + sourceCacheKey + "': " + e.getMessage());
      return new Properties();
    }
  }

  /**
   * Loads configuration from multiple paths with singleton pattern and caching.
   *
   * @param paths the paths of the property files to load
   * @return a cached configuration for the given files
   */
  public static Configuration from(Path... paths) {
    return from(
        Arrays.stream(paths)
            .map(ConfigSource::path)
            .toArray(ConfigSource[]::new));
  }

  /**
   * Loads configuration from multiple property file names with singleton pattern and content-based
   * caching.
   *
   * <p>If the same files are requested multiple times in the same order, the same instance is
   * returned.
   *
   * @param fileNames the names of the property files to load
   * @return a cached configuration for the given files
   */
  public static Configuration from(String... fileNames) {
    return from(
        Arrays.stream(fileNames)
            .map(ConfigSource::file)
            .toArray(ConfigSource[]::new));
  }

  /**
   * Creates an empty configuration.
   *
   * @return configuration without properties
   */
  public static Configuration empty() {
    // Each call creates new Properties, so empty configurations never share state.
    return new Configuration(new Properties());
  }

  /**
   * Creates an empty configuration with associated path.
   *
   * @param sourcePath path to associate with the configuration
   * @return empty configuration with associated path
   */
  public static Configuration empty(Path sourcePath) {
    return new Configuration(new Properties(), sourcePath);
  }

  /**
   * Creates a ConfigLoader instance for multiple properties files.
   *
   * @param propertiesFileNames the names of the properties files
   * @return a new ConfigLoader instance
   */
  public static ConfigLoader createConfigInstance(String... propertiesFileNames) {
    Configuration config = from(propertiesFileNames);
    // The loader is new on each call but wraps the cached Configuration, so loaders for the same
    // files see each other's changes.
    return new ConfigLoader(config);
  }

  /**
   * Creates a ConfigLoader instance for multiple properties file paths.
   *
   * @param propertiesFilePaths the paths to the properties files
   * @return a new ConfigLoader instance
   */
  public static ConfigLoader createConfigInstance(Path... propertiesFilePaths) {
    Configuration config = from(propertiesFilePaths);
    return new ConfigLoader(config);
  }

  /**
   * Finds a property value by resolving the key against the underlying configuration.
   *
   * @param key the property key
   * @return Optional containing the resolved property value, or empty if not found
   */
  public Optional<String> findProperty(String key) {
    // Goes through resolve rather than Configuration.get, so the strategy chosen in
    // Configuration.resolve decides the value, not the files alone.
    return configuration.resolve(key).asString();
  }

  /**
   * Resolves a configuration key to its value with source tracking.
   *
   * @param key the configuration key to resolve
   * @return a PropertyResolution containing the value and its source
   */
  public PropertyResolution resolve(String key) {
    return configuration.resolve(key);
  }

  /**
   * Checks if this configuration loader has no properties loaded.
   *
   * <p>This method is useful for determining if a ConfigLoader was successfully initialized
   * with valid properties or if it's in an empty state (e.g., after a loading error).
   *
   * @return {@code true} if no properties are loaded, {@code false} otherwise
   */
  public boolean isEmpty() {
    return configuration.isEmpty();
  }

  /**
   * Returns information about this configuration.
   *
   * @return the Configuration instance
   */
  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Fetches a ConfigLoader instance for the configure.properties file.
   *
   * <p>Uses singleton pattern with content-based caching for efficiency.
   *
   * @return ConfigLoader preconfigured for configure.properties
   */
  public static ConfigLoader fetchConfigureConfigInstance() {
    return createConfigInstance(Constants.PROPERTY_CONFIGURE_PROPERTIES_FILE_NAME);
  }

  /**
   * Fetches a ConfigLoader instance for the leonardo.properties file.
   *
   * <p>Uses singleton pattern with content-based caching for efficiency.
   *
   * @return ConfigLoader preconfigured for leonardo.properties
   */
  public static ConfigLoader fetchLeonardoConfigInstance() {
    // Loaded as a file name, so key prefixing applies because the source name is exactly
    // "leonardo.properties".
    return createConfigInstance(Constants.PROPERTY_LEONARDO_PROPERTIES_FILE_NAME);
  }

  public static ConfigLoader fetchSuvaWebservicesConfigInstance() {
    return createConfigInstance(Constants.PROPERTY_SUVA_WEBSERVICES_PROPERTIES_FILE_NAME);
  }

  public static ConfigLoader fetchVertigoConfigInstance() {
    return createConfigInstance(Constants.PROPERTY_VERTIGO_PROPERTIES_FILE_NAME);
  }

  /**
   * Loads properties from an InputStream with proper validation and logging.
   *
   * <p>This method provides a reusable implementation for loading properties from classpath
   * resources or file system, with consistent error handling and logging across the application.
   *
   * @param inputStream the input stream to read from
   * @param sourceName the name of the source for logging purposes
   * @return the loaded properties
   * @throws IOException if an I/O error occurs while reading
   * @throws IllegalArgumentException if inputStream is null or sourceName is null/blank
   */
  static Properties loadPropertiesFromStream(InputStream inputStream, String sourceName)
      throws IOException {
    // Validate input parameters
    if (inputStream == null) {
      // A missing classpath resource arrives here as a null stream; FileNameSource relies on this
      // IllegalArgumentException to fall back to the file system.
      throw new IllegalArgumentException("Input stream cannot be null for source: " + sourceName);
    }

    if (sourceName == null || sourceName.isBlank()) {
      throw new IllegalArgumentException("Source name cannot be null or blank");
    }

    // Load properties from the input stream
    Properties properties = new Properties();
    // Properties.load reads the stream as ISO 8859-1 with escapes.
    properties.load(inputStream);

    // Log successful loading
    LOGGER.info(() -> "Property file '" + sourceName + "' loaded successfully.");

    // Process leonardo prefix if needed and log loaded properties
    Properties processedProperties = processLeonardoPrefix(properties, sourceName);
    // Logged after prefixing so the logged keys match the keys used for lookup.
    logLoadedProperties(processedProperties);

    return processedProperties;
  }

  /**
   * Processes leonardo.properties file by adding the "leonardo." prefix to all keys that don't
   * already have it.
   *
   * <p>This method ensures consistent property key naming across the leonardo ecosystem:
   *
   * <ul>
   *   <li>Only processes leonardo.properties file
   *   <li>Preserves the original Properties object for other files
   *   <li>Avoids duplicate prefixes (doesn't prefix keys that already start with "leonardo.")
   * </ul>
   *
   * @param rawProperties the properties loaded from the stream
   * @param sourceName the name of the source file, used to decide whether to prefix the keys
   * @return processed properties with prefixed keys
   */
  private static Properties processLeonardoPrefix(Properties rawProperties, String sourceName) {
    // Only process leonardo.properties file
    if (!isLeonardoPropertiesFile(sourceName)) {
      return rawProperties;
    }

    // Copy the properties into a new object with prefixed keys
    Properties processed = new Properties();
    rawProperties.forEach(
        (key, value) -> {
          // Properties.load only yields String keys and values, so these casts hold for freshly
          // loaded input.
          String propertyKey = (String) key;
          String finalKey = buildPrefixedKey(propertyKey);
          // If the file has both "x" and "leonardo.x", both map to "leonardo.x" and whichever
          // forEach visits last wins; that order is not defined.
          processed.setProperty(finalKey, (String) value);
        });
    return processed;
  }

  /**
   * Checks if the source name corresponds to the leonardo.properties file.
   *
   * @param sourceName the name of the source file
   * @return true if this is the leonardo.properties file, false otherwise
   */
  private static boolean isLeonardoPropertiesFile(String sourceName) {
    // Exact match only: a path source such as "conf/leonardo.properties" is loaded without
    // prefixing.
    return Constants.PROPERTY_LEONARDO_PROPERTIES_FILE_NAME.equals(sourceName);
  }

  /**
   * Builds the prefixed key for a property. Adds leonardo prefix if not already present.
   *
   * @param key the original property key
   * @return the final key with appropriate prefix
   */
  private static String buildPrefixedKey(String key) {
    // E.g. "db.url" becomes "leonardo.db.url".
    return key.startsWith(LEONARDO_PREFIX) ? key : LEONARDO_PREFIX + key;
  }

  /**
   * Logs the loaded properties with debug level. Note: Only logs properties after prefix
   * processing.
   *
   * @param properties the properties to log
   */
  private static void logLoadedProperties(Properties properties) {
    // Suppliers defer masking and string building until debug is enabled.
    properties
        .entrySet()
        .forEach(
            entry ->
                LOGGER.debug(
                    "Property loaded: {} = {}",
                    entry::getKey,
                    () -> ConfigCommon.safelyLogItem(entry)));
  }


}
