package com.lorleria.jcap;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Class used to represent map position and optional view information
 * in x,y coordinates<br><br>View is always defined by two lines. The
 * first line alone describes a line, both lines together describe
 * an angle.
 */
public class PositionView extends JComponent {

	/**
	 * The -1 coordinates mean no line has been set yet, so isLine() and isAngle() start out false.
	 */
	private PositionLine posLine1 = new PositionLine(-1, -1, -1, -1);
	private PositionLine posLine2 = new PositionLine(-1, -1, -1, -1);
	/**
	 * Static, so setColorRGB changes the colour of every view at once.
	 */
	private static int colorRGB = 0;	// shared by all views

	/**
	 * Constructor - position view is not initialised so isLine()
	 * or isAngle() will be false
	 */
	PositionView() {
		// set view location
		setLocation(0, 0);

	}

	/**
	 * Constructor 
	 * line1 and line2 replace the default lines if not null
	 */
	PositionView(PositionLine line1, PositionLine line2) {

		if ( line1 != null ) {
			// The given line is kept rather than copied, so the caller and this view share it.
			// deepCopy passes in copies for that reason.
			posLine1 = line1;
		}

		if ( line2 != null ) {
			posLine2 = line2;
		}

		// set view location
		setLocation(0, 0);

		// set the bounds of the view - need to do this to make sure
		// component doesnt paint itself outside boundaries of parent
		setViewBounds();
	}

	/**
	 * Reset the view information so that line 1 and line 2 have 
	 * the same x,y start positions
	 */
	public void resetView(int x, int y) {

		// Bounds are not recomputed here; they keep whatever a previous setLine1 or setLine2 set.
		posLine1.setLine(x, y, x, y);
		posLine2.setLine(x, y, x, y);

	}

	/**
	 * Sets the start and end points of a POSITION LINE 1
	 */
	public void setLine1(int x, int y, int x2, int y2) {

		posLine1.setLine(x, y, x2, y2);
		
		// need to ensure boderns of view match the boundaries of line
		setViewBounds();
	}

	/**
	 * Sets the start and end points of a POSITION LINE 2
	 */
	public void setLine2(int x, int y, int x2, int y2) {

		posLine2.setLine(x, y, x2, y2);
		
		// need to ensure boderns of view match the boundaries of line
		setViewBounds();
	}

	/**
	 * Sets the view's boundary - called by setLine1 or setLine2
	 * Primary reason is to make sure we force the component to not
	 * paint outside of the boundary of the parent
	 */
	private void setViewBounds() {

		if ( isAngle() ) {
			// angle: bounds start at the origin and reach the furthest
			// max x/y of either line
			Rectangle r = posLine1.getBounds();
			Rectangle r2 = posLine2.getBounds();
			// Bounds start at the parent's origin and reach one past the largest max x/y of either
			// line. Example: maxX values 120 and 80 give width 121.
			setBounds(0, 0, (int) Math.max(r.getMaxX(), r2.getMaxX()) + 1,
					(int) Math.max(r.getMaxY(), r2.getMaxY()) + 1);
		} else if ( isLine() ) {
			// if its just a line then its ok to use this boundard
			setBounds(posLine1.getBounds());
		}
	}

	/**
	 * Returns the last x co-ordinate of the line 1
	 */
	public int getLine1XV() {
		return posLine1.getLineXV();
	}

	/**
	 * Returns the last y co-ordinate of the line 1
	 */
	public int getLine1YV() {
		return posLine1.getLineYV();
	}

	/**
	 * Returns the last x co-ordinate of the line 2
	 */
	public int getLine2XV() {
		return posLine2.getLineXV();
	}

	/**
	 * Returns the last y co-ordinate of the line 2
	 */
	public int getLine2YV() {
		return posLine2.getLineYV();
	}

	/**
	 * Returns a reference to idividual line 1
	 */
	public PositionLine getLine1() {
		return posLine1;
	}

	/**
	 * Returns a reference to idividual line 2
	 */
	public PositionLine getLine2() {
		return posLine2;
	}

	/**
	 * Sets RGB colour to be used to draw this view
	 */
	public static void setColorRGB(int rgb) {
		colorRGB = rgb;
	}

	/**
	 * Returns true if line defined is an an line
	 */
	public boolean isLine() {
		return posLine1.isLine();
	}

	/**
	 * Returns true if line defined is an an angle
	 */
	public boolean isAngle() {
		// An angle needs both lines. A second line without a first is neither a line nor an angle.
		if ( isLine() && posLine2.isLine() ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the argument is the same line as the object
	 */
	public boolean isSameLine (PositionView p) {

		if ( p != null ) {
			if ( posLine1.isSameLine(p.getLine1()) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the argument is the same angle as the object
	 */
	public boolean isSameAngle (PositionView p) {

		if ( p != null ) {
			if ( posLine1.isSameLine(p.getLine1()) &&
				posLine2.isSameLine(p.getLine2()) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a deep copy of this class
	 */
	public PositionView deepCopy() {
		return new PositionView(posLine1.deepCopy(),
				posLine2.deepCopy());
	}

	/**
	 * Paints the view line or angle
	 */
	public void paint(Graphics g) {
		super.paint(g);

		// set the RGB colour (static, so this value propagates
		// through PositionLine)
		PositionLine.setColorRGB(colorRGB);

		// paint lines and or angle
		if ( isLine() ) {
			posLine1.paint(g);
		}
		// An angle is also a line, so both lines are painted for it.
		if ( isAngle() ) {
			posLine2.paint(g);
		}
	}
}
