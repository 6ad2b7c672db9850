/*
 * Paints a map image centred in the panel, with a Loading... caption until AWT reports the image
 * fully loaded, and a not-found message when no image is set. setImage marks loading and repaints.
 * paintComponent draws with the panel as ImageObserver, so imageUpdate clears the flag when
 * loading completes or aborts.
 */
package com.lorleria.jcap;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class MapPanel extends JPanel{

	private Image image = null;
	private boolean loading = false;

	/**
	 * Sets the map image.
	 * @param img the map image.
	 */
	public void setImage(Image img){
		image = null;
		image = img;
		if(image != null){
			loading = true;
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

	public void paintComponent(Graphics g){
		super.paintComponent(g);

		if(loading){
			g.drawString("Loading...",getWidth()/2,getHeight()/2);
		}
		if(image != null){
			int w = image.getWidth(this);
			int h = image.getHeight(this);
			setPreferredSize(new Dimension(w,h));
			// Centring offset: a 500 wide panel and 300 wide image give (500 - 300) / 2 = 100.
			int sw = (Math.abs(getWidth()) - w) / 2;
			int sh = (Math.abs(getHeight()) - h) / 2;
			g.drawImage(image, sw, sh, w, h, this);
		}else{
			g.drawString("Image \"" + Util.getMapFileName() + "\" not found !",getWidth()/2 - 50,getHeight()/2);
			loading = false;
			repaint();
		}
	}

	 public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height){
		 if((infoflags & ALLBITS) == ALLBITS){
			 loading = false;
			 repaint();
		 }else if((infoflags & ABORT) == ABORT){
			 loading = false;
			 repaint();
		 }else{
			 loading = true;
		 }
		 return loading;
	 }

}
