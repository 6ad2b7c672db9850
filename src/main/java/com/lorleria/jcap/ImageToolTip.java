package com.lorleria.jcap;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JToolTip;

/**
 * A tooltip showing an image instead of text, sized to the image. Without an image it is empty.
 */
public class ImageToolTip extends JToolTip {
	private ImageIcon icon;

	public ImageToolTip(ImageIcon icon) {
		this.icon = icon;
	}

	public void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (icon != null) {
			icon.paintIcon(this, g, getInsets().left, getInsets().top);
		}
	}

	public Dimension getPreferredSize() {
		Insets in = getInsets();
		Dimension size = new Dimension(in.left + in.right, in.top + in.bottom);
		if (icon != null) {
			size.width += icon.getIconWidth();
			size.height += icon.getIconHeight();
		}
		return size;
	}
}
