/*
 * Checks a Properties object against rules gathered by the nested Builder: an optional single key,
 * a required flag and an optional integer range. validate checks either the one configured key or
 * every key present, and validateItem adds one message per failed rule to a shared
 * ValidationResult, so a single key can produce several messages.
 */
package ag.leonardo.commons.validation;

import java.util.Optional;
import java.util.Properties;

public class PropertyValidator {

    private final Builder builder;

    public PropertyValidator(Builder builder) {
        this.builder = builder;
    }

    public ValidationResult validate(Properties properties) {
        ValidationResult result = new ValidationResult();

        // A null Properties is treated as empty, so with no key set the result stays valid, while
        // a configured required key still fails.
        Properties safeProperties = Optional.ofNullable(properties).orElse(new Properties());
        if (builder.key != null)
            validateItem(result, safeProperties, builder.key);
        else {
            safeProperties.forEach((k, v) -> validateItem(result, safeProperties, k.toString()));
        }

        return result;
    }

    public void validateItem(ValidationResult result, Properties properties, String key) {
        String property = properties.getProperty(key);

        if (this.builder.isRequired && property == null)
            result.getErrors().add(key + " is required");

        // The range check runs when either bound is set, and a missing bound appears as null in
        // the messages; for example, with min 1, max 10 and value '12' the message is "port is
        // '12', therefore out of range [1 - 10]".
        if (this.builder.min != null || this.builder.max != null){
            if (property == null) {
                result.getErrors().add(key + " is null, therefore not in range [" + this.builder.min + " - " + this.builder.max + "]");
            } else {
                int asInt;
                try {
                    asInt = Integer.parseInt(property);
                    if ((this.builder.min != null && asInt < this.builder.min) || (this.builder.max != null && asInt > this.builder.max))
                        result.getErrors().add(key + " is '" + asInt + "', therefore out of range [" + this.builder.min + " - " + this.builder.max + "]");
                } catch (NumberFormatException ignore) {
                    // Text that is not an integer, such as '5a' or '3.0', ends up here instead of
                    // getting a range message.
                    result.getErrors().add(key + " is not a number, therefore not in range [" + this.builder.min + " - " + this.builder.max + "]");
                }
            }
        }
    }

    public static class Builder {
        private String key;
        private boolean isRequired = false;
        private Integer min, max;

        public Builder forKey(String key) {
            this.key = key;
            return this;
        }

        public Builder required() {
            this.isRequired = true;
            return this;
        }

        public Builder inRange(Integer min, Integer max) {
            this.min = min;
            this.max = max;
            return this;
        }

        public PropertyValidator build() {
            return new PropertyValidator(this);
        }
    }
}
