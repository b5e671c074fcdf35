/*
 * Reads a boolean flag from the configuration once, at construction, and reports that fixed value
 * afterwards.
 */
package ag.leonardo.commons;

import ag.leonardo.commons.config.ConfigLoader;

public class Feature {
    private final boolean isEnabled;

    public Feature(ConfigLoader configLoader, String propertyName, Boolean defaultValue) {
        // defaultValue is used whenever no boolean value is present.
        isEnabled = configLoader.resolve(propertyName).asBoolean().orElse(defaultValue);
    }

    public boolean isActive() {
        return isEnabled;
    }

    public boolean isInactive() {
        return !isEnabled;
    }
}
