/*
 * Wraps a distance in nautical miles. The static factories convert from other units by dividing by
 * how many of that unit make one nautical mile, such as 1852 metres.
 */
package com.lorleria.jcap.geo;

/**
* Simple class for holding Nautical Miles
*/

public class NauticalMile
{
	private double value = 0.0;
	
	public NauticalMile()
	{
		this.value = 0.0;
	}
	
	public NauticalMile( double d )
	{
		this.value = d;
	}

	public double getValue()
	{
		return this.value;
	}
	
	public double getDegree()
	{
		// One nautical mile per minute of arc, so 60 per degree: 30 nautical miles gives 0.5
		// degrees.
		return this.value / 60.0;
	}
	
	public static NauticalMile getFromMeters( double d )
	{
		return new NauticalMile( d / 1852.0 );
	}
	
	public static NauticalMile getFromKilometers( double d )
	{
		return new NauticalMile( d / 1.852 );
	}
	
	public static NauticalMile getFromMiles( double d )
	{
		return new NauticalMile( d / 1.1508 );
	}
	
	public static NauticalMile getFromYards( double d )
	{
		return new NauticalMile( d / 2025.37 );
	}
	
	public static NauticalMile getFromFeets( double d )
	{
		return new NauticalMile( d / 6076.12 );
	}
	
	
}
