/*
 * Holds validation messages in insertion order without duplicates; errorMessage joins them with
 * newlines, or returns null when none were added.
 */
package ag.leonardo.commons.validation;

import java.util.LinkedHashSet;

public class ValidationResult {

    private final LinkedHashSet<String> errors = new LinkedHashSet<>();

    protected LinkedHashSet<String> getErrors() {
        return errors;
    }

    public String errorMessage() {
        return isValid() ? null : String.join("\n", errors);
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

}
