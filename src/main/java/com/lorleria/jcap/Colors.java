package com.lorleria.jcap;

import java.awt.Color;

/**
 * Converts HTML colour values.
 */
public class Colors {
	/**
	 * "#rrggbb" to the Color, e.g. "#ff0000" gives red.
	 */
	public static Color getHTMLColor(String htmlColor) {
		return Color.decode(htmlColor);
	}
}
