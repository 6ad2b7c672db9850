package com.lorleria.jcap.geo;

/**
 * This class represents a position on the earth, represented by longitude.<br>
 *
 */
public class Longitude {

	/**
	 * Each unit is an int plus a fractional carry. The string parser sets only one of cd, cm, cs:
	 * the fraction of the last unit given.
	 */
	private String p = ""; // W or E
	private int ddd = 0; // + cd
	private int mm = 0; // + cm
	private int ss = 0; // + cs
	private double cd = 0;
	private double cm = 0;
	private double cs = 0;
	
	private Longitude() {
	}
	
	/**
	 * Gets a Longitude instance from the given string representing it in the DDDMMSS.s format.
	 * @param str The string to be translated into a Longitude object.
	 */
	public static Longitude getInstance(String str) {
		Longitude lon = new Longitude();
		double c = 0;
		if (str == null || str.length() < 4) { return null; }
		lon.p = str.substring(0, 1);
		if ( ! (lon.p.equals("E") || lon.p.equals("W") ) ) { return null; }
		str = str.substring(1);
		// The fraction, dot included, belongs to the last unit present. "E01230.5" gives mm=30 and
		// cm=0.5. A lone trailing dot fails to parse and gives null.
		int index = str.indexOf(".");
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
		// Up to three digits are read as degrees only. Even lengths get a leading 0 so degrees
		// take three digits: "E1230" reads as 12°30'. More than seven digits gives null.
		switch (str.length()) {
			case 1: lon.cd = c;
							if (lon.setDDD(str)) { return lon; } break;
			case 2: lon.cd = c;
							if (lon.setDDD(str)) { return lon; } break;
			case 3: lon.cd = c;
							if (lon.setDDD(str)) { return lon; } break;
			case 4: lon.cm = c;
							if (lon.setDDDMM("0" + str)) { return lon; } break;
			case 5: lon.cm = c;
							if (lon.setDDDMM(str)) { return lon; } break;
			case 6: lon.cs = c;
							if (lon.setDDDMMSS("0" + str)) { return lon; } break;
			case 7: lon.cs = c;
							if (lon.setDDDMMSS(str)) { return lon; } break;
		}
		return null;
	}
	
	/**
	 * Gets a Longitude instance from the given numbers in a decimal format.
	 * @param ref Should be E or W.
	 * @param dd The DD part of the longitude.
	 * @param mm The MM part.
	 * @param ss The SS part.
	 * NaN values can be provided and will be replaced by 0.
	 */
	public static Longitude getInstance(String ref, float dd, float mm, float ss) {
		Longitude lon = new Longitude();
		if (ref == null || ref.length() != 1 || ! (ref.equals("W") || ref.equals("E")) ) { return null; }
		lon.p = ref;
		dd = replaceNaNby0(dd);
		mm = replaceNaNby0(mm);
		ss = replaceNaNby0(ss);
		// Fractional degrees carry into minutes and fractional minutes into seconds. dd=12.5 gives
		// mm=30. Only the seconds fraction is kept, and degrees above 179 or a carried value above
		// 59 make the result null.
		mm = mm + (dd % 1) * 60;
		ss = ss + (mm % 1) * 60;
		lon.cs = ss % 1;
		if (lon.setDDDMMSS(add00For1Digit((int)dd) + add0For1Digit((int)mm) + add0For1Digit((int)ss))) {
			return lon;
		}
		return null;
	}
	
	/**
	 * Gets a Longitude instance from the given number in a decimal format.<br>
	 * All the precision will be kept.
	 * @param in A double number, holding the decimal representation of a longitude.
	 */
	public static Longitude getInstance(double in) {
		String lon;
		if (in < 0) {
			lon = "W";
		} else {
			lon = "E";
		}
		// The degrees are padded to three digits: -5.25 becomes "W005.25", so ddd=5 and cd=0.25.
		// Values of 180 or more give null.
		if (Math.abs(in) < 10) { 
			lon = lon + "00" + java.math.BigDecimal.valueOf(Math.abs(in)).toPlainString();
		} else if (Math.abs(in) < 100) { 
			lon = lon + "0" + Math.abs(in);
		} else {
			lon = lon + Math.abs(in);
		}
		return Longitude.getInstance(lon);
	}
	
	private boolean setDDD(String str) {
		if (Longitude.isValid(str, 0, 179)) {
			ddd = Integer.parseInt(str);
			return true;
		}
		return false;
	}

	private boolean setDDDMM(String str) {
		if (setDDD(str.substring(0, 3)) && Longitude.isValid(str.substring(3), 0, 59)) {
			mm = Integer.parseInt(str.substring(3));
			return true;
		}
		return false;
	}
	
	private boolean setDDDMMSS(String str) {
		if (setDDDMM(str.substring(0, 5)) && (Longitude.isValid(str.substring(5), 0, 59))) {
			ss = Integer.parseInt(str.substring(5));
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
	
	private String getDDDc() {
		return p + add00For1Digit(ddd + cd);
	}
	
	private String getDDDMMc() {
		if (mm == 0 && cm == 0) { return getDDDc(); }
		return p + add00For1Digit(ddd) + add0For1Digit(mm + (cd * 60) + cm);
	}
	
	/**
	 * Gets the Longitude instance as a string in a full DDDMMSS.s format.
	 */
	public String getDDDMMSSc() {
		// Zero lower units are left out. 12° exactly prints as "E012.0".
		if (ss == 0 && cs == 0) { return getDDDMMc(); }
		// The minute fraction from cd and cm moves into seconds.
		return p + add00For1Digit(ddd) + add0For1Digit((int)(mm + (cd * 60) + cm)) + add0For1Digit(ss + (((mm + (cd * 60) + cm)%1) * 60) + cs);
	}
	
	private static String add0For1Digit(int d) {
		if (d < 10) { return "0" + d; }
		return "" + d;
	}
	
	private static String add0For1Digit(double d) {
		if (d < 10) { return "0" + java.math.BigDecimal.valueOf(d).toPlainString(); }
		return "" + d;
	}
	
	private static String add00For1Digit(int d) {
		if (d < 10) { return "00" + d; }
		else if (d < 100) { return "0" + d; }
		return "" + d;
	}
	
	private static String add00For1Digit(double d) {
		if (d < 10) { return "00" + java.math.BigDecimal.valueOf(d).toPlainString(); }
		else if (d < 100) { return "0" + d; }
		return "" + d;
	}
	
	/**
	 * Add a nautical miles distance to the current longitude instance, without any adjustment for the latitude.<br>
	 * It is recommended to use {@link #add_M2(NauticalMile, Latitude) Longitude.add_M2()} method and provide a 
	 * latitude to achieve a better precision of calculation.<br>
	 * The current instance is changed.
	 * @param nm The NauticalMile to add to the longitude.
	 */
	public void add_M1(NauticalMile nm) {
		// 1 nm = 1'.
		if (nm == null) { return; }

		double dec = getDec();
		double degToAdd = nm.getDegree();
		
		// A positive distance always moves east: it lowers a western value and raises an eastern
		// one.
		if (p.equals("W")) {
			degToAdd = -1 * degToAdd;
		}
		
		// what if we reach overs ?
		if (Math.abs(degToAdd) >= 360) {
			degToAdd = degToAdd%360;
		}
		
		if (degToAdd != 0) { 
			
			// change of hemisphere ?
			if (dec+degToAdd >= 180 && dec+degToAdd < 360 || dec+degToAdd < 0 && dec+degToAdd >= -180) {
				if (p.equals("W")) {
					p = "E";
				} else {
					p = "W";
				}
			}
			
			dec = dec + degToAdd;
			dec = Math.abs(dec) > 180 ? Math.abs(360 - Math.abs(dec)) : Math.abs(dec);
			
			// Only the seconds fraction is kept. cd and cm are cleared.
			ddd = (int)(dec);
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
	 * Add a nautical miles distance to the current longitude instance, adjusting depending on the given latitude.<br>
	 * The distance in degrees is divided by the cosine of the given latitude.<br>
	 * The current instance is changed.
	 * @param nm The NauticalMile to add to the longitude.
	 * @param lat The Latitude to use for adjusting the longitude.
	 */
	public void add_M2(NauticalMile nm, Latitude lat) {
		if (nm == null || lat == null) { return; }
		
		double dec = getDec();
		double degToAdd = nm.getDegree();
		
		// Degrees of longitude shrink with latitude. At 60° the cosine is 0.5, so 60 nm gives 2°.
		// The sign of the latitude does not matter to the cosine.
		degToAdd = degToAdd / Math.cos(Math.toRadians(lat.getDec()));
		
		// A positive distance always moves east, the same as in add_M1.
		if (p.equals("W")) {
			degToAdd = -1 * degToAdd;
		}
		
		// what if we reach overs ?
		if (Math.abs(degToAdd) >= 360) {
			degToAdd = degToAdd%360;
		}
		
		if (degToAdd != 0) { 
			
			// change of hemisphere ?
			if (dec+degToAdd >= 180 && dec+degToAdd < 360 || dec+degToAdd < 0 && dec+degToAdd >= -180) {
				if (p.equals("W")) {
					p = "E";
				} else {
					p = "W";
				}
			}
			
			dec = dec + degToAdd;
			dec = Math.abs(dec) > 180 ? Math.abs(360 - Math.abs(dec)) : Math.abs(dec);
			
			ddd = (int)(dec);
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
	 * Determines the east/west cardinal distance with another Longitude on the same parallel.<br>
	 * We suppose same latitude, else a non significant distance is returned.
	 * @param lon The Longitude to be related to.
	 * @return The NauticalMile distance (non cardinal distance is 0).
	 */
	public NauticalMile getDistance(Longitude lon) {
		
		if (lon == null) { return new NauticalMile(); }
		
		// 60 nm per degree. The result is positive when this longitude lies west of the argument:
		// W10 to E5 is 900.
		if ( ! p.equals(lon.p) ) {
			if (p.equals("W")) {
				return new NauticalMile((getDec()+lon.getDec())*60);
			} else {
				return new NauticalMile((getDec()+lon.getDec())*-60);
			}
		} else {
			if (p.equals("W")) {
				return new NauticalMile((getDec()-lon.getDec())*60);
			} else {
				return new NauticalMile((lon.getDec()-getDec())*60);
			}
		}
		
	}
	
	/**
	 * Gets the longitude in a decimal format.
	 * @return The double value of the longitude (regardless of its sign).
	 */
	public double getDec() {
		// 12°30'15" gives 12 + 0.5 + 0.004166... = 12.504166...
		double dec = (ss+cs) / 60;
		dec = (mm+cm+dec) / 60;
		return ddd + cd + dec;
	}
	
	/**
	 * Gets the longitude in a decimal format.
	 * @return The double value of the longitude, negative for W.
	 */
	public double getDecWithSign() {
		if (p.equals("W")) {
			return -1 * getDec();
		}
		return getDec();
	}
	
	/**
	 * Gives the longitude in DDDMMSS.s format with a '°' sign after each uppper unit.<br>
	 * 3 decimals are returned after the 'S' single quote.
	 */
	public String format() {
		// Up to three decimals (four characters with the dot) move before the last unit sign.
		// "E0123015.5" becomes E012°30'15.5".
		String str = getDDDMMSSc();		
		int nbOfDecimals = 4;
		int index = str.indexOf(".");
		int i = 4;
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
	public Longitude deepCopy() {
		Longitude lon2 = new Longitude();
		lon2.p = p;
		lon2.ddd = ddd;
		lon2.mm = mm;
		lon2.ss = ss;
		lon2.cd = cd;
		lon2.cm = cm;
		lon2.cs = cs;
		return lon2;
	}
	
	private static float replaceNaNby0(float f) {
		if (Float.isNaN(f)) { return 0; }
		return f;
	}
	
}
