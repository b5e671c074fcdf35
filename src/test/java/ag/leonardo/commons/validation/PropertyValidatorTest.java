/*
 * Tests a PropertyValidator built with a key, required and a range, and one built without a key
 * that checks every property. Each broken rule adds one line to the error message, in the order
 * the rules were added. A valid result has no message at all.
 */
package ag.leonardo.commons.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertyValidatorTest {

    private static Properties port(String value) {
        Properties properties = new Properties();
        properties.setProperty("port", value);
        return properties;
    }

    @Test
    void reportsMissingOutOfRangeAndNonNumericValues() {
        // The range is inclusive: 65535 passes below while 70000 fails.
        PropertyValidator validator = new PropertyValidator.Builder()
                .forKey("port").required().inRange(1, 65535).build();

        // A missing key breaks both rules, so both lines appear, joined by a newline.
        assertEquals("port is required\nport is null, therefore not in range [1 - 65535]",
                validator.validate(new Properties()).errorMessage());
        assertEquals("port is '70000', therefore out of range [1 - 65535]",
                validator.validate(port("70000")).errorMessage());
        // A value that does not parse as a number fails the range rule with its own wording rather
        // than throwing.
        assertEquals("port is not a number, therefore not in range [1 - 65535]",
                validator.validate(port("21a")).errorMessage());

        ValidationResult valid = validator.validate(port("65535"));
        assertTrue(valid.isValid());
        assertNull(valid.errorMessage());
    }

    @Test
    void withoutKeyEveryPropertyIsChecked() {
        // A null lower bound leaves the low side open and prints as null. Port 5 passes, so only
        // retries is reported.
        PropertyValidator validator = new PropertyValidator.Builder().inRange(null, 10).build();
        Properties properties = port("5");
        properties.setProperty("retries", "11");

        assertEquals("retries is '11', therefore out of range [null - 10]",
                validator.validate(properties).errorMessage());
    }
}
