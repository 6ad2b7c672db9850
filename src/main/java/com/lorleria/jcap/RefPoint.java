package com.lorleria.jcap;

import javax.swing.ImageIcon;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

/**
 * Reference positioning point drawn with its own icon
 * 
 * Points/areas/lines etc needs to follow the following rules:<br>
 * <br>
 * 1. posPoint is responsible for position and drawing point or marker.
 *    point or marker is assumed to be a rectangle or square.<br>
 * 2. Area will always have a point, view may have, but doesn't need to.
 *
 */


public class RefPoint extends PositionPoint {

	/**
	 * Hides PositionPoint.myTip. Both methods below use this field, so the superclass's image tip
	 * is never used here.
	 */
	JToolTip myTip;

	/**
	 * Constructor - use reference icon
	 */
	RefPoint(int x, int y) {

		super(x, y);
		// The overridden setIcon recomputes the offsets, but the label keeps the corner super
		// placed with the default icon's offsets. If the two icons differ in size, the reported
		// centre shifts by the difference in half-sizes.
		setIcon(new ImageIcon(
				getClass().getResource("/images/pointRef.gif")));
	}

	/**
	 * Method to enable draw images is jLabel
	 */
	public void drawImage() {

		// create tooltip
		myTip = new JToolTip();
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
			// A plain text tooltip instead of the image tooltip used by PositionPoint.
			myTip = new JToolTip();
		}

		// associate with customer tip with this component
		myTip.setComponent(this);
		return myTip;
	}

}
