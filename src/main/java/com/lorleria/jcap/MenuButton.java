package com.lorleria.jcap;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button showing an icon from the classpath and a tooltip.
 */
public class MenuButton extends JButton {
	public MenuButton(String iconResource, String toolTip) {
		super(new ImageIcon(MenuButton.class.getResource(iconResource)));
		setToolTipText(toolTip);
	}
}
