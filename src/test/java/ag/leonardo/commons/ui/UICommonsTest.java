/*
 * Checks that the LEO2449 workaround gives all four menu check icon keys in the Swing UIManager
 * icons of zero width.
 */
package ag.leonardo.commons.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class UICommonsTest {

    @Test
    void menuCheckIconsTakeNoWidth() {
        UICommons.applyUIWorkaroundForLEO2449();

        for (String key : new String[] {"MenuItem.checkIcon", "Menu.checkIcon",
                "RadioButtonMenuItem.checkIcon", "CheckBoxMenuItem.checkIcon"}) {
            // UIManager.getIcon returns null for an unset key, so this fails with an exception
            // rather than a mismatch.
            assertEquals(0, UIManager.getIcon(key).getIconWidth(), key);
        }
    }
}
