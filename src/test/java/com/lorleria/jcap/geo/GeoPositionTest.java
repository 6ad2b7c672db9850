/*
 * Checks how Latitude and Longitude parse hemisphere-prefixed strings, decimal degrees and
 * EXIF-style degree, minute and second values, and how they format them. It also checks the signed
 * distance in nautical miles between two values and moving a value by a distance, including across
 * the equator and the 180th meridian. Rejected input is expected to give null rather than throw.
 */
package com.lorleria.jcap.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GeoPositionTest {

	/**
	 * Tolerance in decimal degrees, and in nautical miles for distances.
	 */
	private static final double EPS = 1e-6;

	@Test
	public void parsesAndFormatsBothHemispheres() {
		// Two-digit degrees, then minutes, then seconds with a decimal part.
		Latitude n = Latitude.getInstance("N483015.5");
		assertEquals(48 + 30 / 60.0 + 15.5 / 3600, n.getDecWithSign(), EPS);
		assertEquals("N48°30'15.5\"", n.format());
		Latitude s = Latitude.getInstance(-33.8688);
		assertEquals(-33.8688, s.getDecWithSign(), EPS);
		// Decimal input formats as decimal degrees cut to three places: 33.8688 gives 33.868, not
		// 33.869.
		assertEquals("S33.868°", s.format());

		// Longitude takes three-digit degrees.
		Longitude w = Longitude.getInstance("W0123015");
		assertEquals(-(12 + 30 / 60.0 + 15 / 3600.0), w.getDecWithSign(), EPS);
		assertEquals("W012°30'15.0\"", w.format());
		assertEquals(151.2093, Longitude.getInstance(151.2093).getDecWithSign(), EPS);
		// near the equator and the prime meridian (Java prints these doubles as 2.0E-4)
		assertEquals(0.0002, Latitude.getInstance(0.0002).getDecWithSign(), EPS);
		assertEquals(-0.0005, Longitude.getInstance(-0.0005).getDecWithSign(), EPS);

		// EXIF GPS values as degrees, minutes and seconds
		assertEquals(-(33 + 52 / 60.0 + 7.5 / 3600), Latitude.getInstance("S", 33, 52, 7.5f).getDecWithSign(), EPS);
		// Fractional degrees count as well: 70.25° is 70°15'.
		assertEquals(-(70 + 15 / 60.0), Longitude.getInstance("W", 70.25f, 0, 0).getDecWithSign(), EPS);
	}

	@Test
	public void storedFormReadsBackTheSamePosition() {
		Latitude lat = Latitude.getInstance("S335212");
		// -7.3 NM moves the value 7.3' north. The stored DDMMSS form must read back within 1e-6°.
		lat.add(new NauticalMile(-7.3));
		Latitude back = Latitude.getInstance(lat.getDDMMSSc());
		assertEquals(lat.getDecWithSign(), back.getDecWithSign(), EPS);

		Longitude lon = Longitude.getInstance("W0123015");
		// add_M2 scales the distance by the latitude it is given.
		lon.add_M2(new NauticalMile(11.1), lat);
		Longitude lonBack = Longitude.getInstance(lon.getDDDMMSSc());
		assertEquals(lon.getDecWithSign(), lonBack.getDecWithSign(), EPS);
	}

	@Test
	public void badInputGivesNull() {
		assertNull(Latitude.getInstance((String) null));
		assertNull(Latitude.getInstance("X4830"));
		// For latitude, 90 degrees is rejected, 60 minutes are rejected, and so are a non-digit or
		// too many digits.
		assertNull(Latitude.getInstance("N9000"));
		assertNull(Latitude.getInstance("N4860"));
		assertNull(Latitude.getInstance("N48a0"));
		assertNull(Latitude.getInstance("N1234567"));
		assertNull(Latitude.getInstance("Q", 10, 0, 0));
		assertNull(Longitude.getInstance("N0120"));
		// For longitude, 180 degrees is rejected, as are 60 minutes and too many digits.
		assertNull(Longitude.getInstance("E18000"));
		assertNull(Longitude.getInstance("E01260"));
		assertNull(Longitude.getInstance("E12345678"));
	}

	@Test
	public void distancesAcrossHemispheres() {
		// positive when this latitude lies north of the other, 60 nm per degree
		assertEquals(900, Latitude.getInstance("N10").getDistance(Latitude.getInstance("S05")).getValue(), EPS);
		assertEquals(-900, Latitude.getInstance("S05").getDistance(Latitude.getInstance("N10")).getValue(), EPS);
		assertEquals(-300, Latitude.getInstance("S10").getDistance(Latitude.getInstance("S05")).getValue(), EPS);
		assertEquals(300, Latitude.getInstance("N10").getDistance(Latitude.getInstance("N05")).getValue(), EPS);
		// positive when this longitude lies west of the other
		assertEquals(900, Longitude.getInstance("W010").getDistance(Longitude.getInstance("E005")).getValue(), EPS);
		assertEquals(-900, Longitude.getInstance("E005").getDistance(Longitude.getInstance("W010")).getValue(), EPS);
		assertEquals(300, Longitude.getInstance("W010").getDistance(Longitude.getInstance("W005")).getValue(), EPS);
		assertEquals(-300, Longitude.getInstance("E010").getDistance(Longitude.getInstance("E005")).getValue(), EPS);
	}

	@Test
	public void addingDistanceCrossesEquatorAndMeridians() {
		// a positive distance moves south on a latitude, east on a longitude
		Latitude lat = Latitude.getInstance("N10");
		// 1200 NM is 20° south, taking N10 to S10; then -1800 NM is 30° north, giving N20.
		lat.add(new NauticalMile(1200));
		assertEquals(-10, lat.getDecWithSign(), EPS);
		lat.add(new NauticalMile(-1800));
		assertEquals(20, lat.getDecWithSign(), EPS);

		Longitude lon = Longitude.getInstance("W010");
		// add_M1 uses 60 NM per degree: 20° east takes W010 to E010. At S60, -900 NM is 30° west,
		// giving W020.
		lon.add_M1(new NauticalMile(1200));
		assertEquals(10, lon.getDecWithSign(), EPS);
		// at 60 degrees, north or south, a degree of longitude is 30 nm
		lon.add_M2(new NauticalMile(-900), Latitude.getInstance("S60"));
		assertEquals(-20, lon.getDecWithSign(), EPS);
		// across the 180th meridian
		lon = Longitude.getInstance("E170");
		// E170 plus 20° is 190, which is W170; -600 NM at N60 is 20° west, back to E170.
		lon.add_M1(new NauticalMile(1200));
		assertEquals(-170, lon.getDecWithSign(), EPS);
		lon.add_M2(new NauticalMile(-600), Latitude.getInstance("N60"));
		assertEquals(170, lon.getDecWithSign(), EPS);
		// a whole turn or more counts only for what lies beyond it
		lon.add_M1(new NauticalMile(380 * 60));
		assertEquals(-170, lon.getDecWithSign(), EPS);
		lon.add_M2(new NauticalMile(-380 * 30), Latitude.getInstance("N60"));
		assertEquals(170, lon.getDecWithSign(), EPS);
		lon.add_M1(new NauticalMile(560 * 60));
		assertEquals(10, lon.getDecWithSign(), EPS);
	}
}
