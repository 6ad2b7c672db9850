/*
 * Holds the data for one map (a centre latitude and longitude, two integers cx and cy, a distance,
 * a model text and two further coordinate pairs) and writes it into a properties file. Callers
 * fill the fields through the setters and must call setMapInfoFile before saveInFile, which merges
 * these values into whatever the file already contains.
 */
package com.lorleria.jcap.geo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

/**
* MapLonLat
* <br><br>
* Long lat stuff
*/

public class MapLonLat
{
	private Latitude cLat = null;
	private Longitude cLon = null;
	
	private int cx = 0;
	private int cy = 0;
	
	private double dst = 0;
	private String model = "";
	/**
	 * Target of saveInFile; while it is still null, saveInFile returns false and touches no file.
	 */
	private File mapInfoFile;
	
	private Latitude lat = null;
	private Longitude lon = null;
	private Latitude lat2 = null;
	private Longitude lon2 = null;
	
	public MapLonLat()
	{
		cLat = null;
		cLon = null;
		dst = 0;
		model = "";
	}

	public Latitude getCLatitude()
	{
		return this.cLat;
	}
	
	public void setCLatitude( Latitude l )
	{
		this.cLat = l;
	}

	public Longitude getCLongitude()
	{
		return this.cLon;
	}
	
	public void setCLongitude( Longitude l )
	{
		this.cLon = l;
	}

	public int getCx()
	{
		return this.cx;
	}
	
	public void setCx( int x )
	{
		this.cx = x;
	}

	public int getCy()
	{
		return this.cy;
	}
	
	public void setCy( int y )
	{
		this.cy = y;
	}
	
	public double getDst()
	{
		return this.dst;
	}
	
	public void setDst( double d )
	{
		this.dst = d;
	}

	public String getModel()
	{
		return this.model;
	}
	
	public void setModel( String m )
	{
		this.model = m;
	}
	
	public void setMapInfoFile( File f )
	{
		this.mapInfoFile = f;
	}

	public Latitude getLatitude()
	{
		return this.lat;
	}
	
	public void setLatitude( Latitude l )
	{
		this.lat = l;
	}

	public Longitude getLongitude()
	{
		return this.lon;
	}
	
	public void setLongitude( Longitude l )
	{
		this.lon = l;
	}
	
	public Latitude getLatitude2()
	{
		return this.lat2;
	}
	
	public void setLatitude2( Latitude l )
	{
		this.lat2 = l;
	}

	public Longitude getLongitude2()
	{
		return this.lon2;
	}
	
	public void setLongitude2( Longitude l )
	{
		this.lon2 = l;
	}
	
	/**
	 * Existing keys are loaded first, so keys not written below keep their stored values. Returns
	 * false on any exception, whether from reading, formatting or writing, so callers cannot tell
	 * which step failed.
	 */
	public boolean saveInFile()
	{
		if( mapInfoFile == null )
		{
			return false;
		}
		
		try
		{
			Properties mapInfos = new Properties();
			// Only a missing file is tolerated here; other read errors reach the outer catch and
			// give false.
			try( FileInputStream in = new FileInputStream( this.mapInfoFile ) )
			{
				mapInfos.load( in );
			}
			catch( FileNotFoundException e )
			{
				// no existing map info file yet, start with empty properties
			}
			
			if( cLat != null )
			{
				mapInfos.setProperty( "cLat", cLat.getDDMMSSc() );
			}
			
			if( cLon != null )
			{
				mapInfos.setProperty( "cLon", cLon.getDDDMMSSc() );
			}
			
			// A distance of exactly 0 counts as unset: with dst 0 and a file holding dst=12.5, the
			// stored 12.5 stays.
			if( dst != 0 )
			{
				mapInfos.setProperty( "dst", "" + this.dst );
			}
			
			if( model != null && !model.equals( "" ) )
			{
				mapInfos.setProperty( "mdl", this.model );
			}
			
			// cX and cY are always written, so zero values overwrite whatever was stored before.
			mapInfos.setProperty( "cX", "" + this.cx );
			mapInfos.setProperty( "cY", "" + this.cy );
			
			if( lat != null )
			{
				mapInfos.setProperty( "lat", this.lat.getDDMMSSc() );
			}
			
			if( lon != null )
			{
				mapInfos.setProperty( "lon", this.lon.getDDDMMSSc() );
			}

			if( lat2 != null )
			{
				mapInfos.setProperty( "lat2", this.lat2.getDDMMSSc() );
			}
			
			if( lon2 != null )
			{
				mapInfos.setProperty( "lon2", this.lon2.getDDDMMSSc() );
			}
			
			// Runs only after every key is set; store writes the "mapInfo" comment line and a
			// timestamp comment before the entries.
			try( FileOutputStream out = new FileOutputStream( this.mapInfoFile ) )
			{
				mapInfos.store( out, "mapInfo" );
			}
			
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}
}
