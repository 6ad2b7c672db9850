/*
 * Orders trackpoints by ascending time for sorting. A null point, or a point without a calendar,
 * compares as equal to anything.
 */
package com.lorleria.jcap.geo;

import java.util.Comparator;

/**
* Sort tps by their GregorianCalendar
*/
public class TrackpointComparator implements Comparator
{
	public int compare( Object o1, Object o2 )
	{
		if( o1 == null || o2 == null )
		{
			return 0;
		}
		
		Trackpoint t1 = (Trackpoint)o1;
		Trackpoint t2 = (Trackpoint)o2;

		if( t1.getCalendar() == null || t2.getCalendar() == null )
		{
			return 0;
		}
		
		// Equal times fall through both tests and return 0.
		if( t1.getCalendar().after( t2.getCalendar() ) )
		{
			return 1;
		}
		else
		if( t1.getCalendar().before( t2.getCalendar() ) )
		{
			return -1;
		}
		
		return 0;
	}
}
