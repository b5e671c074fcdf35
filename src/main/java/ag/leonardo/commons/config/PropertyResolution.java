package ag.leonardo.commons.config;

import java.util.List;
import java.util.Optional;

/**
 * The value of one configuration key, looked up by a {@link ResolutionStrategy} in the JVM system
 * properties and in the configuration sources.
 *
 * <p>The value is looked up once, when the resolution is created.
 */
public class PropertyResolution {

  /** Where a key is looked up first. */
  public enum ResolutionStrategy {
    /** A JVM system property of the key wins over the configuration sources. */
    PREFER_SYSTEM
  }

  /** The resolved value, or empty if neither the system nor any source holds the key. */
  private final Optional<String> value;

  /**
   * Resolves a key against the sources.
   *
   * @param key the property key
   * @param sources the configuration sources, ordered by priority
   * @param strategy how the system properties rank against the sources
   */
  PropertyResolution(
      String key, List<Configuration.PropertiesWithSource> sources, ResolutionStrategy strategy) {
    this.value =
        switch (strategy) {
          case PREFER_SYSTEM ->
              Optional.ofNullable(System.getProperty(key))
                  .or(() -> Configuration.fromPropertiesWithSources(sources).get(key));
        };
  }

  /**
   * Returns the value as text.
   *
   * @return Optional containing the value, or empty if not found
   */
  public Optional<String> asString() {
    return value;
  }

  /**
   * Returns the value as an integer.
   *
   * @return Optional containing the value, or empty if not found or not an integer
   */
  public Optional<Integer> asInt() {
    return value.flatMap(
        text -> {
          try {
            return Optional.of(Integer.parseInt(text));
          } catch (NumberFormatException e) {
            return Optional.empty();
          }
        });
  }

  /**
   * Returns the value as a boolean; only "true" and "false" count, in any case.
   *
   * @return Optional containing the value, or empty if not found or not a boolean
   */
  public Optional<Boolean> asBoolean() {
    return value
        .filter(text -> text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
        .map(Boolean::parseBoolean);
  }
}
