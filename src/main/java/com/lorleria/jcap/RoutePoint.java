package com.lorleria.jcap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Class for route points
 */


public class RoutePoint extends JLabel
		implements MouseListener, MouseMotionListener {

	/**
	 * Shared by every route point; it must be set before mouse motion reaches a point, since it is
	 * used without a null check.
	 */
	public static PositionMap pm = null;
	private JToolTip myTip;
	private RouteLine routeLine = null;
	/**
	 * Default point size. The constructor halves it, giving offsets of 5.
	 */
	private int XY_SIZE = 10;
	private int locationXoff = XY_SIZE;
	private int locationYoff = XY_SIZE;

	/**
	 * Constructor 
	 */
	private RoutePoint(int x, int y, RouteLine rl) {
		// Built from the creation coordinates and not updated when the point is dragged.
		setToolTipText(new StringBuffer("x: ").
				append(x).
				append(" y: ").
				append(y).toString());

		// work out offsets from x,y coordinates for this label
		locationXoff = XY_SIZE / 2;
		locationYoff = XY_SIZE / 2;

		// set bounds for point and set location of this point
		setBounds(0, 0, XY_SIZE, XY_SIZE);
		// Must follow the offsets: point (100,50) places the 10x10 label corner at (95,45).
		setLocation(x, y);

		// add mouse listeners
		addMouseListener(this);
		addMouseMotionListener(this);

		// set route line to which this point will be added
		routeLine = rl;
	}

	/**
	 * Creates route point with args representing x, y coordinates
	 */
	public static RoutePoint create(int x, int y, RouteLine rl) {
		// Negative coordinates return null, so callers must check the result.
		if ( x >= 0 && y >= 0 ) {
			return new RoutePoint(x, y, rl);
		}
		return null;
	}

	/**
	 * Creates route point using args representing space delimited x, y 
	 * coordinates
	 */
	public static RoutePoint create(String line, RouteLine rl) {

		// need to parse the line (x,y) into a stringtokeniser
		StringTokenizer st = new StringTokenizer(line);
		int p1, p2;

		// parse string
		if ( st.hasMoreTokens() ) {
			try {
 				p1 =  Integer.parseInt(st.nextToken());
				if ( st.hasMoreTokens() ) {
 					p2 =  Integer.parseInt(st.nextToken());
 					return create(p1, p2, rl);
				} else {
					return null;
				}
 			} catch (NumberFormatException e) {
 				return null;
 			}
		} else {
			return null;
		}

	}

	/**
	 * Sets the JLabel location
	 * Translates x,y points into starting points for JLabel
	 * NB: Doesn't update drawing - user needs to call repaint()
	 */
	public void setLocation(int x, int y) {
		super.setLocation(x - locationXoff, y - locationYoff);
	}

	/**
	 * Sets the JLabel icon for the point
	 */
	public void setIcon(Icon i) {
		super.setIcon(i);
		if (i != null) {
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
	 * Offset is used so that the point's midpoint
	 * is the actual x/y location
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
	 * Outputs x/y values in format x y
	 */
	public String printXY() {
		// The "x y" format is what create(String, RouteLine) parses, so saved files read back into
		// the same points.
		return new StringBuffer(String.valueOf(getLocationX()))
				.append(" ")
				.append(getLocationY())
				.toString();

	}

	/**
	 * Returns hash value of x/y locatin in format x@y
	 */
	public String getHashValue() {
		// The "@" separator keeps positions distinct: (1,23) gives "1@23", and (12,3) gives
		// "12@3".
		return new StringBuffer(String.valueOf(getLocationX()))
				.append("@")
				.append(getLocationY())
				.toString();
	}

	/**
	 * Provides tooltip method
	 */
	public void drawImage() {

		// create tooltip
		myTip = new JToolTip();
		// A non-null value under the tooltip text key makes the tooltip manager show a tip for
		// this label.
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
			myTip = new JToolTip();
		}

		// associate with customer tip with this component
		myTip.setComponent(this);
		return myTip;
	}

	/**
	 * Show cursor based on the mouse input type. Cursor is based on 
	 * cursorType passed in. 
	 * Has no effect on non-visible componenets.
	 */
	public void showCursor(MouseEvent e, int cursorType) {

		// Get the top-level window of the Component from which
		// the event originated
		Component parent = null;
		Object source = e.getSource();
		if ( source instanceof java.awt.Component ) {
			// The cursor is set on the top-level window, so it applies across the whole
			// application window.
			parent = SwingUtilities.getRoot( (Component) source);
		} else if ( source instanceof java.awt.MenuComponent ) {
			MenuContainer mParent = ( (MenuComponent) source).getParent();
			if ( mParent instanceof java.awt.Component ) {
				parent = SwingUtilities.getRoot( (Component) mParent);
			}
		}
		
		// Only change the Cursor if the source component is
		// actually visible (which means the whole app is visible)
		if ( null != parent && parent.isShowing() ) {
			parent.setCursor(Cursor.getPredefinedCursor(cursorType) );
		}
		
	}


	/**
	 * Implementing MouseListener interface
	 */
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Update rout point location and delete if off map
	 */
	public void mouseReleased(MouseEvent e) {
		
		// update and set location
		String oldXY = getHashValue();
		int x = getLocationX() + e.getX() - locationXoff;
		int y = getLocationY() + e.getY() - locationYoff;
		setLocation(x, y);

		// update location on routeline
		if ( routeLine != null ) {
			routeLine.move(oldXY, this);
			// A point dragged off the map is dropped from the route rather than clamped.
			if ( !routeLine.isOnMap(this) ) {
				// out of bounds, remove
				routeLine.remove(this);
			} else {
				routeLine.cover(this);
			}

			// update file
			routeLine.save();
			routeLine.repaint();
		}

		showCursor(e, Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Implementing MouseListener interface - restores default cursor
	 */
	public void mouseExited(MouseEvent e) {
		showCursor(e, Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Implementing MouseListener interface - shows hand cursor
	 */
	public void mouseEntered(MouseEvent e) {
		showCursor(e, Cursor.HAND_CURSOR);
	}

	/**
	 * Implementing MouseListener interface
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Implementing MouseMotionListener
	 */
	public void mouseMoved(MouseEvent e) {

		int x = getLocationX() + e.getX() - locationXoff;
		int y = getLocationY() + e.getY() - locationYoff;
		// Converts label-relative mouse coordinates to map coordinates before updating the cursor
		// lines and info panel.
		pm.updateCursorLines(x, y);
		pm.updateInfoPanel(x, y);

	}

	/**
	 * Implementing MouseMotionListener.
	 */
	public void mouseDragged(MouseEvent e) {
		
		showCursor(e, Cursor.HAND_CURSOR);

		// update lines and info panel
		int x = getLocationX() + e.getX() - locationXoff;
		int y = getLocationY() + e.getY() - locationYoff;
		pm.updateCursorLines(x, y);
		pm.updateInfoPanel(x, y);

	}

}
