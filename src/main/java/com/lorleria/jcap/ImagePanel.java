package com.lorleria.jcap;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * ImagePanel extends JPanel and is usefull to show one image.
 * The image is scaled down to fit the panel, keeping its aspect ratio,
 * and is centered in the panel.
 *
 */
public class ImagePanel extends JPanel {

	// image to show, initially null
	private Image image = null;
	/**
	 * The message is drawn on every paint, even when empty, at one tenth of the width and one
	 * third of the height.
	 */
	private String errorMess = "";
	
	/**
	 * Constructor of ImagePanel.
	 */
	public ImagePanel() {
	}

	/**
	 * Set as image to show.
	 */
	public void setImage(Image img) {
		this.image = img;
		repaint();
	}

	/**
	 * Get the image shown.
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Fill error message text.
	 */
	public void fillErrorMess(String ex) {
		// No repaint is triggered here; the message shows on the next paint.
		image = null;
		this.errorMess = new StringBuffer("Can't load photo: ").append(ex).toString();
	}

	/**
	 * Clear error message text.
	 */
	public void clearErrorMess() {
		errorMess = "";
	}

	/**
	 * Overwrite paintComponent to draw properly the image.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawString(errorMess, this.getWidth()/10, this.getHeight()/3);
		if (image != null) {
			// Both sizes are -1 until the image has loaded; the panel is the observer and gets
			// repainted when the size becomes known.
			int w = image.getWidth(this);
			int h = image.getHeight(this);

			// Example: an 800x600 image in a 400x400 panel becomes 400x300 and is drawn at (0,50).
			float ratio = (float) w / h;
			if (w > getWidth()) {
				w  = getWidth();
				h = (int)(w / ratio);
			}
			if (h > getHeight()) {
				h  = getHeight();
				w = (int)(h * ratio);
			}

			// center the image
			int sw = (Math.abs(this.getWidth()) - w)/2;
			int sh = (Math.abs(this.getHeight()) - h)/2;
			
			g.drawImage(image, sw, sh, w, h, this);
		}
	}
}
