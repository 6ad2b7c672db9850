package com.lorleria.jcap;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

/**
 * Superclass for positioning points/areas/lines/angles
 * 
 * Points/areas/lines etc needs to follow the following rules:<br>
 * <br>
 * 1. posPoint is responsible for position and drawing point or marker.
 *    point or marker is assumed to be a rectangle or square.<br>
 * 2. point can have x,y coordinates within area of parent but area
 *    and view will picking up values from the point location and
 *    start drawing from there.<br>
 * 3. Area will always have a point, view may have, but doesn't need to.
 *    If view is a line then drawing needs to always start from the
 *    point.<br>
 */


public class PositionPoint extends JLabel
		implements MouseListener, MouseMotionListener {

	/**
	 * Shared by every point; it must be set before any mouse event reaches a point, since the
	 * mouse handlers use it without a null check.
	 */
	public static PositionMap pm = null;
	private PositionArea pa = new PositionArea();
	private PositionView pv = new PositionView();
	private int locationXoff = 0;
	private int locationYoff = 0;
	private int imageIndex = -1;
	ImageToolTip myTip;
	ImageIcon toolTipIcon = null;

	/**
	 * Constructor - use default icon
	 */
	PositionPoint(int x, int y) {

		super();
		setIcon(new ImageIcon(getClass().getResource("/images/pointAll.gif")));
		setToolTipText("");

		// work out offsets from x,y coordinates for this label
		locationXoff = getIcon().getIconWidth() / 2;
		locationYoff = getIcon().getIconHeight() / 2;

		// set bounds for icon and set location of this point
		setBounds(0, 0, getIcon().getIconWidth(), getIcon().getIconHeight());
		// Must come after the offsets are known: setLocation subtracts half the icon size, so the
		// icon's centre sits on x,y. With a 10x10 icon, point (100,50) puts the label corner at
		// (95,45).
		setLocation(x, y);

		// add mouse listeners
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Constructor - created with image index
	 */
	PositionPoint(int x, int y, int n) {
		this(x, y);
		// Stays -1 when built with the two-argument constructor; createToolTip indexes JCap.images
		// with it.
		imageIndex = n;
	}

	/**
	 * Constructor - created with image index and custom tooltop icon
	 */
	PositionPoint(int x, int y, int n, ImageIcon toolTipIcon) {
		this(x, y, n);
		this.toolTipIcon = toolTipIcon;
	}

	/**
	 * Sets point and area to start or end points of area
	 * Area start is created at the point position.
	 * Doesn't update drawing - user needs to call repaint()
	 */
	public void setArea(int x, int y) {
		// The area starts at the point's centre, not at the label's top-left corner.
		pa.setArea(getLocationX(), getLocationY(), x, y);
	}

	/**
	 * Sets point and first line to start or end points of line
	 * Point is always at start/end of line.
	 * NB: Doesn't update drawing - user needs to call repaint()
	 */
	public void setLine(int x, int y) {
		pv.setLine1(getLocationX(), getLocationY(), x, y);
	}

	/**
	 * Sets second line to start or end points of angle
	 * NB: user needs to call setLine() to draw first line
	 * NB: Doesn't update drawing - user needs to call repaint()
	 */
	public void setAngle(int x, int y) {
		pv.setLine2(getLocationX(), getLocationY(), x, y);
	}

	/**
	 * Sets the JLabel location
	 * Translates x,y points into starting points for JLabel
	 * NB: Doesn't update drawing - user needs to call repaint()
	 */
	public void setLocation(int x, int y) {
		// Inverse of getLocationX/getLocationY. The offsets in effect at call time are used, so
		// the icon should be set before the location.
		super.setLocation(x - locationXoff, y - locationYoff);
	}

	/**
	 * Sets the JLabel icon for the point
	 */
	public void setIcon(Icon i) {
		super.setIcon(i);
		if (i != null) {
			// Integer division: a 9-pixel-wide icon gives offset 4, so the centre is rounded
			// toward the top-left. Changing the icon keeps the label corner, so the reported point
			// moves by the change in half-size.
			locationXoff = i.getIconWidth() / 2;
			locationYoff = i.getIconHeight() / 2;
		} else {
			locationXoff = 0;
			locationYoff = 0;
		}
	}

	/**
	 * Returns X location of the point
	 * Effectively super.getX() + locationXoff = posX
	 */
	public int getLocationX() {
		// Adds back the half-width removed in setLocation: label corner 95 plus offset 5 gives
		// 100.
		return (int) super.getLocation().getX() + locationXoff;
	}

	/**
	 * Returns Y location of the point
	 */
	public int  getLocationY() {
		return (int) super.getLocation().getY() + locationYoff;
	}

	/**
	 * Returns X offset of the point
	 * Offset is used so that icons drawn at the point represent the
	 * midpoint of the icon which is the actual x/y location
	 */
	public int getLocationXOff() {
		return locationXoff;
	}

	/**
	 * Returns Y offset of the point
	 */
	public int getLocationYOff() {
		return locationYoff;
	}

	/**
	 * Returns true if this point is at the same location as p
	 */
	public boolean isSamePosition(PositionPoint p) {
		if ( p != null) {
			if ( getLocationX() == p.getLocationX() &&
				getLocationY() == p.getLocationY() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets image index
	 */
	public void setImageIndex(int i) {
		imageIndex = i;
	}

	/**
	 * Returns image index assoicated with this point
	 */
	public int getImageIndex() {
		return imageIndex;
	}

	/*
	 * Methods for geting x2/y2 points for Area/View
	 */

	/**
	 * Returns X2 point of the graphical area
	 */
	public int getX2() {
		return pa.getAreaX2();
	}

	/**
	 * Returns Y2 point of the graphical area
	 */
	public int getY2() {
		return pa.getAreaY2();
	}

	/**
	 * Returns line's last point - x coord
	 */
	public int getXV() {
		return pv.getLine1XV();
	}

	/**
	 * Returns line's last point - y coord
	 */
	public int getYV() {
		return pv.getLine1YV();
	}

	/**
	 * Returns angle's last point - x coord
	 * Only works if created with angle tools
	 */
	public int getXV2() {
		return pv.getLine2XV();
	}

	/**
	 * Returns angle's last point - y coord
	 * Only works if created with angle tools
	 */
	public int getYV2() {
		return pv.getLine2YV();
	}

	/**
	 * Returns reference to the PositionArea
	 */
	public PositionArea getPositionArea() {
		return pa;
	}

	/**
	 * Returns reference to the PositionView
	 */
	public PositionView getPositionView() {
		return pv;
	}

	/**
	 * Returns true if instance is just a point
	 */
	public boolean isPoint() {
		// A point is only valid when its centre has non-negative coordinates. isArea, isLine and
		// isAngle all fail when this fails.
		if ( getLocationX() >= 0 && getLocationY() >= 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if instance is a graphical area
	 */
	public boolean isArea() {
		if ( isPoint() && pa.isArea() ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if instance is a graphical line
	 */
	public boolean isLine() {
		if ( isPoint() && pv.isLine() ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if instance is a graphical angle
	 */
	public boolean isAngle() {
		if ( isPoint() && pv.isAngle() ) {
			return true;
		}
		return false;
	}

	/**
	 * Method to enable draw images is jLabel
	 */
	public void drawImage() {

		// create tooltip
		myTip = new ImageToolTip(toolTipIcon);
		// Stores a non-null value under the tooltip text key so the tooltip manager treats the
		// label as having a tooltip. The tip object itself comes from createToolTip.
		putClientProperty("ToolTipText", "mytext");

		// Enable tooltips for component
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		toolTipManager.registerComponent(this);
	}

	/**
	 * Display the appropriate tooltip for this component
	 */
	public JToolTip createToolTip() {

		// re-use the custom tooltip or use default
		if ( myTip == null ) {
			// creating tooltip for the first time - create a filler image
			// if there isnt one supplied to create the tootlip with
			if ( toolTipIcon == null ) {
				try {
					// With imageIndex still -1, or no images loaded, this throws. The catch leaves
					// the icon null and the tip is built without an image. A loaded image is
					// scaled to fit within 150 by 150.
					toolTipIcon = new ImageIcon(Util.scaleDown(Util.loadImage(
							JCap.images[imageIndex]),
							new Dimension(150, 150),
							null));
				} catch (Throwable ex) {
					toolTipIcon = null;
				}
			}
			// Cached so the image is loaded and scaled only once. drawImage replaces this tip with
			// one built from the current toolTipIcon.
			myTip = new ImageToolTip(toolTipIcon);
		}

		// associate with customer tip with this component
		myTip.setComponent(this);
		return myTip;
	}

	/**
	 * Implementing MouseListener interface
	 */
	public void mousePressed(MouseEvent e) {

		// check to see if popup menu trigger event
		maybeShowPopup(e);

	}

	/**
	 * Whenever mouse button is released trigger the image
	 */
	public void mouseReleased(MouseEvent e) {

		// ignore if popup menu is visible
		if ( pm.contextMenu.isVisible() ) {
			return;
		}

		// check for popup trigger using e.isPopupTrigger()
		// else goto image
		if ( !maybeShowPopup(e) ) {
			// On platforms where the popup trigger comes on release, maybeShowPopup handles it
			// here instead.
			pm.gotoImage(this, e);
		}

	}

	/**
	 * Implementing MouseListener interface
	 */
	public void mouseExited(MouseEvent e) { }

	/**
	 * Implementing MouseListener interface
	 */
	public void mouseEntered(MouseEvent e) { }

	/**
	 * Implementing MouseListener interface
	 */
	public void mouseClicked(MouseEvent e) { }

	/**
	 * Shows popup of e is a popup event
	 */
	private boolean maybeShowPopup(MouseEvent e) {
		if ( e.isPopupTrigger() ) {

			// reset last x/y position on right button click
			// need to offset the locaton of the click
			pm.lastX = getLocationX() + e.getX() - locationXoff;
			pm.lastY = getLocationY() + e.getY() - locationYoff;
			// The menu is placed relative to this label, at the click position.
			pm.contextMenu.show(e.getComponent(), e.getX(), e.getY());

			return true;
		}
		return false;
	}

	/**
	 * Implementing MouseMotionListener
	 */
	public void mouseMoved(MouseEvent e) {

		// Converts label-relative mouse coordinates to map coordinates, the same way as
		// maybeShowPopup.
		int x = getLocationX() + e.getX() - locationXoff;
		int y = getLocationY() + e.getY() - locationYoff;
		pm.updateCursorLines(x, y);
		pm.updateInfoPanel(x, y);

	}

	/**
	 * Implementing MouseMotionListener.
	 */
	public void mouseDragged(MouseEvent e) {

		int x = getLocationX() + e.getX() - locationXoff;
		int y = getLocationY() + e.getY() - locationYoff;
		pm.updateCursorLines(x, y);
		pm.updateInfoPanel(x, y);

	}

	/**
	 * Generates a buffered image of specified size from an original
	 * image - doesn't redraw and scale the original image but takes a
	 * copy of it instead
	 *
	 * @param img the image
	 * @param iw width in pixels of the buffered image
	 * @param ih height in pixels of the buffered image
	 * @return BufferedImage of specified size
	 */
	private BufferedImage createBufferedImage(Image img, int iw, int ih) {

		// The image is copied at its own size, not scaled. Anything beyond iw by ih is clipped,
		// and a smaller image leaves the rest transparent.
		BufferedImage bi = new BufferedImage(iw, ih,
				BufferedImage.TYPE_INT_ARGB);
		// grap the actual graphics
		Graphics2D g = bi.createGraphics();
		// draw the image onto the graphics
		g.drawImage(img, 0, 0, pm);

		// return refernece to the buffered image
		return bi;
	}

}
