package ag.leonardo.commons.config;

import java.util.Map;
import java.util.Optional;

/**
 * Common configuration utilities and security helpers for the leonardo configuration system.
 *
 * <p>This class provides secure logging capabilities for configuration management,
 * automatically protecting sensitive properties like passwords from exposure in logs.
 */
public class ConfigCommon {


  /**
   * Private constructor to prevent instantiation of utility class.
   * This ensures the class serves only as a container for static methods.
   */
  private ConfigCommon() {
  }

  /**
   * Returns formatted value of property item for secure logging.
   *
   * <p>Converts the key and value of the entry to strings and delegates to
   * {@link #safelyLogItem(String, String)}: values of keys containing "password"
   * (case-insensitive) are masked with asterisks matching the value length, other values are
   * returned unchanged.
   *
   * @param item the property map entry containing key-value pair
   * @return safely formatted property value: original value for regular properties, asterisks for
   *     sensitive properties
   */
  public static String safelyLogItem(Map.Entry<Object, Object> item) {
    // Let it throw NPE if item itself is null
    String key = item.getKey().toString();
    // A null key or null value fails here with NullPointerException from toString, so the null
    // handling of the String overload is reached only by direct callers.
    String value = item.getValue().toString();

    return safelyLogItem(key, value);
  }

  /**
   * Returns formatted value of property item for secure logging.
   *
   * <p>This method acts as a security filter, automatically protecting sensitive configuration
   * values (particularly passwords) from appearing in log files. The logic follows these steps:
   * <ul>
   * <li>Returns null if the value is null (no processing possible)
   * <li>Converts null keys to empty strings to avoid NullPointerException
   * <li>Checks if the property key contains "password" (case-insensitive)
   * <li>For password/sensitive fields: masks the value with asterisks (*) matching the value length
   * <li>For regular fields: returns the actual value unchanged
   * </ul>
   *
   * @param key the name of key for the property
   * @param value the value of property
   * @return safely formatted property value: original value for regular properties, asterisks for
   *     sensitive properties
   */
  public static String safelyLogItem(String key, String value) {

    // A null value comes back as null rather than as a mask.
    if (value == null) {
      return null;
    }

    // A null key becomes "", which never contains "password", so its value is logged unmasked.
    String safeKey = Optional.ofNullable(key).orElse("");
    // Only the substring "password" triggers masking, e.g. key "db.Password" with "secret" gives
    // "******"; keys such as "token" are not masked.
    return safeKey.toLowerCase().contains("password") ? "*".repeat(value.length()) : value;
  }
}
