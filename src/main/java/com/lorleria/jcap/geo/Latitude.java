package com.lorleria.jcap.geo;

/**
 * This class represents a position on the earth, represented by latitude.<br>
 *
 */
public class Latitude {
	
	/**
	 * Each unit is an int plus a fractional carry. The string parser sets only one of cd, cm, cs:
	 * the fraction of the last unit given.
	 */
	private String p = ""; // N or S
	private int dd = 0; // + cd
	private int mm = 0; // + cm
	private int ss = 0; // + cs
	private double cd = 0;
	private double cm = 0;
	private double cs = 0;

	private Latitude() {
	}
	
	/**
	 * Gets a Latitude instance from the given string representing it in the DDMMSS.s format.
	 * @param str The string to be translated into a Latitude object.
	 */
	public static Latitude getInstance(String str) {
		Latitude lat = new Latitude();
		double c = 0;
		if (str == null || str.length() < 3 ) { return null; }
		lat.p = str.substring(0, 1);
		if ( ! (lat.p.equals("N") || lat.p.equals("S") ) ) { return null; }
		str = str.substring(1);
		int index = str.indexOf(".");
		// The fraction, dot included, belongs to the last unit present. "N4830.5" gives mm=30 and
		// cm=0.5. A lone trailing dot fails to parse and gives null.
		if (index != -1) {
			if (index < str.length()) {
				String decimals = str.substring(index);
				try {
					c = Math.abs(Double.parseDouble(decimals));
				} catch (NumberFormatException ex) {
					return null;
				}
			}
			str = str.substring(0, index);
		}
		// Odd lengths get a leading 0 so degrees always take two digits: "N130" reads as 01°30'.
		// More than six digits gives null.
		switch (str.length()) {
			case 1: lat.cd = c;
							if (lat.setDD(str)) { return lat; } break;
			case 2: lat.cd = c;
							if (lat.setDD(str)) { return lat; } break;
			case 3: lat.cm = c;
							if (lat.setDDMM("0" + str)) { return lat; } break;
			case 4: lat.cm = c;
							if (lat.setDDMM(str)) { return lat; } break;
			case 5: lat.cs = c;
							if (lat.setDDMMSS("0" + str)) { return lat; } break;
			case 6: lat.cs = c;
							if (lat.setDDMMSS(str)) { return lat; } break;
		}
		return null;
	}

	/**
	 * Gets a Latitude instance from the given numbers in a decimal format.
	 * @param ref Should be N or S.
	 * @param dd The DD part of the latitude.
	 * @param mm The MM part.
	 * @param ss The SS part.
	 * NaN values can be provided and will be replaced by 0.
	 */
	public static Latitude getInstance(String ref, float dd, float mm, float ss) {
		Latitude lat = new Latitude();
		if (ref == null || ref.length() != 1 || ! (ref.equals("N") || ref.equals("S")) ) { return null; }
		lat.p = ref;
		dd = replaceNaNby0(dd);
		mm = replaceNaNby0(mm);
		ss = replaceNaNby0(ss);
		// Fractional degrees carry into minutes and fractional minutes into seconds. dd=48.5 gives
		// mm=30. Only the seconds fraction is kept, and any carried value above 59 makes the
		// result null.
		mm = mm + (dd % 1) * 60;
		ss = ss + (mm % 1) * 60;
		lat.cs = ss % 1;
		if (lat.setDDMMSS(add0For1Digit((int)dd) + add0For1Digit((int)mm) + add0For1Digit((int)ss))) {
			return lat;
		}
		return null;
	}
		
	/**
	 * Gets a Latitude instance from the given number in a decimal format.<br>
	 * All the precision will be kept.
	 * @param in A double number, holding the decimal representation of a latitude.
	 */
	public static Latitude getInstance(double in) {
		String lat;
		if (in < 0) {
			lat = "S";
		} else {
			lat = "N";
		}
		// Below 10 a leading zero keeps two degree digits: -5.25 becomes "S05.25", so dd=5 and
		// cd=0.25. Values of 90 or more give null.
		if (Math.abs(in) < 10) { 
			lat = lat + "0" + java.math.BigDecimal.valueOf(Math.abs(in)).toPlainString();
		} else {
			lat = lat + Math.abs(in);
		}
		return Latitude.getInstance(lat);
	}
	
	private boolean setDD(String str) {
		if (Latitude.isValid(str, 0, 89)) {
			dd = Integer.parseInt(str);
			return true;
		}
		return false;
	}
	
	private boolean setDDMM(String str) {
		if (setDD(str.substring(0, 2)) && Latitude.isValid(str.substring(2), 0, 59)) {
			mm = Integer.parseInt(str.substring(2));
			return true;
		}
		return false;
	}
	
	private boolean setDDMMSS(String str) {
		if (setDDMM(str.substring(0, 4)) && (Latitude.isValid(str.substring(4), 0, 59)) ) {
			ss = Integer.parseInt(str.substring(4));
			return true;
		}
		return false;
	}

	private static boolean isValid(String toTest, int min, int max) {
		int i;
		try {
			i = Integer.parseInt(toTest);
		} catch (NumberFormatException ex) {
			return false;
		}
		if (i >= min && i <= max) { return true; }
		return false;
	}
	
	private String getDDc() {
		return p + add0For1Digit(dd + cd);
	}
	
	private String getDDMMc() {
		if (mm == 0 && cm == 0) { return getDDc(); }
		return p + add0For1Digit(dd) + add0For1Digit(mm + (cd * 60) + cm);
	}
	
	/**
	 * Gets the Latitude instance as a string in a full DDMMSS.s format.
	 */
	public String getDDMMSSc() {
		// Zero lower units are left out. 48° exactly prints as "N48.0".
		if (ss == 0 && cs == 0) { return getDDMMc(); }
		// The minute fraction from cd and cm moves into seconds.
		return p + add0For1Digit(dd) + add0For1Digit((int)(mm + (cd * 60) + cm)) + add0For1Digit(ss + (((mm + (cd * 60) + cm)%1) * 60) + cs);
	}
	
	private static String add0For1Digit(int d) {
		if (d < 10) { return "0" + d; }
		return "" + d;
	}
	
	private static String add0For1Digit(double d) {
		if (d < 10) { return "0" + java.math.BigDecimal.valueOf(d).toPlainString(); }
		return "" + d;
	}
	
	/**
	 * Add a nautical miles distance to the current latitude instance.
	 * @param nm The NauticalMile to add to the latitude.
	 * The current instance is changed.
	 */
	public void add(NauticalMile nm) {
		
		if (nm == null) { return; }
		
		double degToAdd = nm.getDegree();
		
		// A positive distance always moves south: it lowers a northern value and raises a southern
		// one.
		if (p.equals("N")) {
			degToAdd = -1 * degToAdd;
		}
		
		// what if we reach overs ?
		if (Math.abs(degToAdd) >= 360) {
			degToAdd = degToAdd%360;
		}	
		
		if (degToAdd != 0) {
			// change of hemisphere ?
			double dec = getDec();
			// Crossing the equator flips the hemisphere. N10 plus 20° south gives -10, so the
			// result is S10 after abs.
			if (degToAdd > (180-dec) && degToAdd < (360-dec) || dec+degToAdd < 0 && dec+degToAdd > -180) {
				if (p.equals("N")) {
					p = "S";
				} else {
					p = "N";
				}
			}
			
			dec = dec + degToAdd;
			dec = Math.abs(dec%90);
			
			// Only the seconds fraction is kept. cd and cm are cleared.
			dd = (int)(dec);
			cd = 0;
			dec = (dec%1) * 60;
			mm = (int)(dec);
			cm = 0;
			dec = (dec%1) * 60;
			ss = (int)(dec);
			cs = (dec%1);		
			
		}
	}

	/**
	 * Determines the north/south distance with another Latitude on the same meridian.<br>
	 * We suppose same longitude, else a non significant distance is returned.
	 * @param lat The Latitude to be related to.
	 * @return The NauticalMile distance (non cardinal distance is 0).
	 */
	public NauticalMile getDistance(Latitude lat) {
		
		if (lat == null) { return new NauticalMile(); }
		
		// 60 nm per degree. The result is positive when this latitude lies north of the argument:
		// N10 to S5 is 900.
		if ( ! p.equals(lat.p) ) {
			if (p.equals("N")) {
				return new NauticalMile((getDec()+lat.getDec())*60);
			} else {
				return new NauticalMile((getDec()+lat.getDec())*-60);
			}
		} else {
			if (p.equals("N")) {
				return new NauticalMile((getDec()-lat.getDec())*60);
			} else {
				return new NauticalMile((lat.getDec()-getDec())*60);
			}
		}
		
	}
	
	/**
	 * Gets the latitude in a decimal format.
	 * @return The double value of the latitude (regardless of its sign).
	 */
	public double getDec() {
		double dec = (ss+cs) / 60;
		dec = (mm+cm+dec) / 60;
		return dd + cd + dec;
	}
	
	/**
	 * Gets the latitude in a decimal format.
	 * @return The double value of the latitude.
	 */
	public double getDecWithSign() {
		if (p.equals("S")) {
			return -1 * getDec();
		}
		return getDec();
	}
	
	/**
	 * Gives the latitude in DDMMSS.s format with a '°' sign after each uppper unit.<br>
	 * 3 decimals are returned after the 'S' single quote.
	 */
	public String format() {
		// Up to three decimals (four characters with the dot) move before the last unit sign.
		// "N483015.5" becomes N48°30'15.5".
		String str = getDDMMSSc();		
		int nbOfDecimals = 4;
		int index = str.indexOf(".");
		int i = 3;
		String decimals = null;
		if (index != -1) {
			decimals = str.substring(index);
			str = str.substring(0, index);
			if (nbOfDecimals < decimals.length()) {
				decimals = decimals.substring(0, nbOfDecimals);
			}
		}
		String result = str.substring(0, i) + "°"; 
		if (str.length() > i) {
			result += str.substring(i, i + 2) + "'";
			if (str.length() > i + 2) {
				result += str.substring(i + 2, i + 4) + "\"";
			}
		}
		if (decimals != null) {
			String unit = result.substring(result.length() - 1, result.length());
			result = result.substring(0, result.length() - 1) + decimals + unit;
		}
		return result;
	}
	
	/**
	 * Returns a copy of the object.
	 */
	public Latitude deepCopy() {
		Latitude lat2 = new Latitude();
		lat2.p = p;
		lat2.dd = dd;
		lat2.mm = mm;
		lat2.ss = ss;
		lat2.cd = cd;
		lat2.cm = cm;
		lat2.cs = cs;
		return lat2;
	}
	
	private static float replaceNaNby0(float f) {
		if (Float.isNaN(f)) { return 0; }
		return f;
	}
	
}
