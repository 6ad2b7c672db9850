/*
 * Represents one recorded point with a time, latitude, longitude and altitude. It can report the
 * time gap to another point and format itself as one line of text.
 */
package com.lorleria.jcap.geo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
* Trackpoint
* <br><br>
* Long lat stuff
*/

public class Trackpoint
{
	private GregorianCalendar gc = null;
	private Latitude lat = null;
	private Longitude lon = null;
	private float alt = 0;
	private final static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	/**
	 * Sets only the time; latitude and longitude stay null and altitude 0, which toString
	 * tolerates.
	 */
	Trackpoint( GregorianCalendar gc )
	{
		this.gc = gc;
	}

	public Trackpoint( Latitude lat, Longitude lon, Date d, float alt )
	{
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
		this.gc = new GregorianCalendar();
		this.gc.setTime( d );
	}
	
	public Calendar getCalendar()
	{
		return this.gc;
	}
	
	public Latitude getLatitude()
	{
		return this.lat;
	}
	
	public Longitude getLongitude()
	{
		return this.lon;
	}
	
	public float getAltitude()
	{
		return this.alt;
	}
	
	/**
	 * Positive when this point is later: 10:00:05 against 10:00:00 gives 5000.
	 */
	public long getDiffInMillis( Trackpoint tp )
	{
		return this.gc.getTimeInMillis() - tp.gc.getTimeInMillis();
	}
	
	public String toString()
	{
		String result = "";
		
		if( this.gc != null )
		{
			result = sdf.format( this.gc.getTime() );
		}
		
		if( this.lat != null )
		{
			result += " " + this.lat.format();
		}
		
		if( this.lon != null )
		{
			result += " " + this.lon.format();
		}
		
		// Altitude is always appended, so a point without time or coordinates yields a string
		// starting with a space.
		result += " " + this.alt;
		
		return result;
	}

}
