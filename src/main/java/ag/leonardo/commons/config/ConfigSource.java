package ag.leonardo.commons.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Sealed interface representing different sources for configuration data.
 *
 * <p>This interface provides a type-safe way to specify where configuration should be loaded from,
 * supporting both file system paths and classpath resources.
 */
public sealed interface ConfigSource
    permits ConfigSource.PathSource, ConfigSource.ClasspathSource, ConfigSource.FileNameSource {

  /**
   * Creates a ConfigSource from a file system path.
   *
   * @param path the file system path to load configuration from
   * @return a PathSource instance
   */
  static ConfigSource path(Path path) {
    return new PathSource(path);
  }

  /**
   * Creates a ConfigSource from a classpath resource.
   *
   * @param resource the name of the classpath resource
   * @return a ClasspathSource instance
   */
  static ConfigSource classpath(String resource) {
    return new ClasspathSource(resource);
  }

  /**
   * Creates a ConfigSource from a file name. First attempts classpath resource, then file system
   * path as fallback.
   *
   * @param fileName the name of the file
   * @return a FileNameSource instance
   */
  static ConfigSource file(String fileName) {
    return new FileNameSource(fileName);
  }

  /**
   * Generates a cache key for this configuration source.
   *
   * @return unique identifier for this source for caching purposes
   */
  String cacheKey();

  /**
   * Loads the configuration from this source.
   *
   * @return loaded properties
   * @throws IOException if an I/O error occurs during loading
   */
  Properties load() throws IOException;

  /**
   * File system path configuration source.
   *
   * @param path the file system path to load configuration from
   */
  record PathSource(Path path) implements ConfigSource {

    @Override
    public String cacheKey() {
      // The "path:" prefix keeps path keys apart from file names, which may load a classpath copy.
      return "path:" + path;
    }

    @Override
    public Properties load() throws IOException {
      // A missing file fails with FileNotFoundException, which is an IOException.
      try (InputStream inputStream = new FileInputStream(path.toFile())) {
        return ConfigLoader.loadPropertiesFromStream(inputStream, path.toString());
      }
    }
  }

  /**
   * Classpath resource configuration source.
   *
   * @param resource the name of the classpath resource
   */
  record ClasspathSource(String resource) implements ConfigSource {

    @Override
    public String cacheKey() {
      // The "classpath:" prefix keeps classpath keys apart from plain file names and paths.
      return "classpath:" + resource;
    }

    @Override
    public Properties load() throws IOException {
      // getResourceAsStream returns null for a missing resource; try-with-resources accepts null,
      // and loadPropertiesFromStream then throws IllegalArgumentException.
      try (InputStream inputStream =
          ConfigLoader.class.getClassLoader().getResourceAsStream(resource)) {
        return ConfigLoader.loadPropertiesFromStream(inputStream, resource);
      }
    }
  }

  /**
   * File name configuration source that attempts multiple strategies: 1. Classpath resource 2. File
   * system path (fallback)
   *
   * @param fileName the name of the file to load
   */
  record FileNameSource(String fileName) implements ConfigSource {

    @Override
    public String cacheKey() {
      // The key is the bare name, whichever copy, classpath or file system, was actually loaded.
      return fileName;
    }

    @Override
    public Properties load() throws IOException {
      // Try classpath first
      try {
        return new ClasspathSource(fileName).load();
      } catch (IllegalArgumentException | IOException e) {
        // Fallback to file system
        return new PathSource(Path.of(fileName)).load();
      }
    }
  }
}
