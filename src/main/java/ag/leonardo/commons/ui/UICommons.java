package ag.leonardo.commons.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

public class UICommons {

	/**
	 * Workaround for a Swing issue (LEO2449) with the menu item check-icons.<br>
	 * This method creates and applies empty icons for the menu item check-icons.
	 */
	public static void applyUIWorkaroundForLEO2449() {
		Icon itemEmptyIcon = buildEmptyIcon();

		// Only UI delegates installed after these puts read the new icons, so this must run before
		// menus are created.
		UIManager.put("MenuItem.checkIcon", itemEmptyIcon);
		UIManager.put("Menu.checkIcon", itemEmptyIcon);
		UIManager.put("RadioButtonMenuItem.checkIcon", itemEmptyIcon);
		UIManager.put("CheckBoxMenuItem.checkIcon", itemEmptyIcon);
	}

	private static Icon buildEmptyIcon() {
		// Zero width reserves no horizontal space for the check mark; height 16 still counts
		// toward the menu item's height. Stateless, so one instance is shared.
		return new Icon() {
			@Override
			public int getIconWidth() {
				return 0;
			}

			@Override
			public int getIconHeight() {
				return 16;
			}

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
			}
		};
	}

}
