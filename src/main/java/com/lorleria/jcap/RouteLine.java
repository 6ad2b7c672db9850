package com.lorleria.jcap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * Class represents graphical route map
 */
public class RouteLine extends JComponent {

	/**
	 * Insertion order is drawing order; paint joins consecutive points.
	 */
	private ArrayList routePoints;
	/**
	 * Keys are the "x@y" strings from RoutePoint.getHashValue, so at most one point is allowed per
	 * position.
	 */
	private HashSet uniqueXY;	// stores positions on map containing a route point
	private int maxX = 0;		// keep track of maximum values...
	private int maxY = 0;		// ... to prevent going out of drawing area
	private int mapWidth = 0;	// keep track of map width/height...
	private int mapHeight = 0;	// ... to prevent veering off map
	private static int colorRGB = 0;
	private boolean boundsChanged = false;

	/**
	 * Constructor - creates component for a map of the given size
	 */
	RouteLine(int w, int h) {
		setLocation(0, 0);
		mapWidth = w;
		mapHeight = h;
		routePoints = new ArrayList();
		uniqueXY = new HashSet();
	}

	/**
	 * Remove route point
	 */	
	public void remove(RoutePoint rp) {
	
		routePoints.remove(rp);
		// The key is built from the point's current position, not from where it was when added.
		uniqueXY.remove(rp.getHashValue());
	}

	/**
	 * Moves the used position of a dragged route point from oldXY to where it is now
	 */
	void move(String oldXY, RoutePoint rp) {
		uniqueXY.remove(oldXY);
		uniqueXY.add(rp.getHashValue());
	}

	/**
	 * Add route point unless off the map or already added
	 */
	public void add(RoutePoint rp) {
		// Null points, points off the map and points at an already used position are silently
		// ignored.
		if ( isOnMap(rp) && !exists(rp) ) {
			
			routePoints.add(rp);
			uniqueXY.add(rp.getHashValue());
			cover(rp);
		}
	}

	/**
	 * Grows the bounds to the point, also after it was dragged
	 */
	void cover(RoutePoint rp) {
		int x = rp.getLocationX();
		int y = rp.getLocationY();
		
		// keep track of max values so the component bounds
		// cover the whole route when repainting
		boundsChanged = false;
		if ( x > maxX ) { 
			maxX = x;
			boundsChanged = true;
		}
		if ( y > maxY ) {
			maxY = y;
			boundsChanged = true;
		}
		if ( boundsChanged ) {
			setBounds(0, 0, maxX, maxY);
		}
	}

	/**
	 * Returns number of RoutePoints on this image
	 */
	public int numberOfPoints() {
		return routePoints.size();
	}

	/**
	 * Returns a specific route point
	 */
	public RoutePoint getRoutePoint(int x) {
		if ( x >= 0 && x < routePoints.size() ) {
			return (RoutePoint) routePoints.get(x);
		}
		return null;
	}

	/**
	 * Saves route with x/y coordinates of route points
	 */
	public boolean save() {
		
		File xyRouteFile = null;
		Iterator iter;
		RoutePoint rp = null;
		StringBuffer sb = new StringBuffer(
			"# x/y route file created by JCapPM - please don't edit");

		// determine the route file given the current image
		if ( JCap.images != null && JCap.imageIndex >= 0 ) {
			// The file is chosen from the image currently shown, not from anything stored in this
			// route.
			xyRouteFile = Util.getXYRouteFile(JCap.images[JCap.imageIndex]);
		}

		// can't save to a null File object
		if ( xyRouteFile == null ) {
			return false;
		}

		// save details of route points to a string buffer
		iter = routePoints.iterator();
		while ( iter.hasNext() ) {
			rp = (RoutePoint) iter.next();
			// The header comes first, then one "x y" line per point in route order. An empty route
			// writes only the header.
			sb.append(System.getProperty("line.separator")).
					append(rp.printXY());
		}

		// write string buffer to file	
		return Util.saveFile(xyRouteFile, sb);
	}

	/**
	 * Sets RGB colour used to draw the route
	 */
	public static void setColorRGB(int rgb) {
		colorRGB = rgb;
	}

	/**
	 * Returns true if RoutePoint is not going off the map
	 */
	public boolean isOnMap(RoutePoint rp) {
		if ( rp != null ) {
			// Both limits are inclusive: x == mapWidth or y == mapHeight is still on the map.
			if ( rp.getLocationX() >= 0 && 
				rp.getLocationX() <= mapWidth &&
				rp.getLocationY() >= 0 && 
				rp.getLocationY() <= mapHeight ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if RoutePoint has already been added
	 */
	private boolean exists(RoutePoint rp) {
		if ( rp != null ) {
			if ( uniqueXY.contains(rp.getHashValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * paint the route
	 */
	public void paint(Graphics g) {
		super.paint(g);

		// create graphics objects and set colours
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(new Color(colorRGB));
		g2.setStroke(new BasicStroke(1.0f));

		// draw lines between points
		RoutePoint rp1, rp2;
		// Stops one short so i+1 stays in range. Fewer than two points draws nothing, and the last
		// point is not joined back to the first.
		for ( int i = 0; i < routePoints.size() - 1; i++ ) {
			rp1 = (RoutePoint) routePoints.get(i);
			rp2 = (RoutePoint) routePoints.get(i+1);
			g2.drawLine(rp1.getLocationX(), rp1.getLocationY(),
					rp2.getLocationX(), rp2.getLocationY());
		}
	}
}
