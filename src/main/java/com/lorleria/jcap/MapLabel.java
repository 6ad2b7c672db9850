package com.lorleria.jcap;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class MapLabel extends JLabel{

	private Image image = null;

	/**
	 * Sets the map image.
	 * @param img the map image.
	 */
	public void setImage(Image img){
		image = img;
		if(image != null){
			this.setIcon(new ImageIcon(image));
		}else{
			this.setIcon(null);
		}
		this.repaint();
	}
	/**
	 * Gets the map.
	 * @return the map image.
	 */
	public Image getImage(){
		return image;
	}

}
