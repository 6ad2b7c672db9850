package com.lorleria.jcap;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Simple HTTP server answering requests from Google Earth.<br><br>
 *
 * /kml returns a document containing a network link to the /ping service and
 * a crosshair overlay placed in the center of the Google Earth view.<br>
 * /ping is polled by Google Earth every second; the current view (center
 * lon/lat, bounding box, range, tilt and heading) is passed as parameters and
 * stored. The answer either deletes the geotagger node, shows or hides the
 * placemark of the current item, or contains no changes.
 */
public class GeoTagServer extends NanoHTTPD {

	// MIME type for KML files
	public static final String MIME_KML = "application/vnd.google-earth.kml+xml";

	// Server port
	private int port = 0;

	// KML code of the current item to be sent to Google Earth
	private StringBuffer showCurrentItem = new StringBuffer();

	// Data sent by Google Earth
	private double centerLon = 0.0;
	private double centerLat = 0.0;
	private double west = 0.0;
	private double south = 0.0;
	private double east = 0.0;
	private double north= 0.0;
	/**
	 * Kept as received, never parsed, and copied into LookAt blocks as is.
	 */
	private String range = "";
	private String tilt = "";
	private String heading = "";

	// Internal server state flags
	private volatile boolean deleteTaggerNode = false;
	/**
	 * Pending updates for the next /ping. Each one is sent once and then cleared. Delete wins over
	 * show, and show wins over hide; the rest stay set for later pings.
	 */
	private boolean showCurrent = false;
	private boolean hideCurrent = false;
	/**
	 * True from construction on; it becomes false only after the stopping thread has shut the
	 * server down.
	 */
	private volatile boolean isRunning = false;

	private String showCurrentName = "";
	private String crosshairPath = "";

	/**
	 * Constructor.
	 * @param port Port to bind server to.
	 */
	public GeoTagServer(int port) throws IOException {
		// The bind happens here. If it throws IOException, none of the fields below are set.
		super(port);
		this.port = port;
		deleteTaggerNode = false;
		showCurrent = false;
		hideCurrent = false;
		isRunning = true;
		// Google Earth loads the overlay icon from a file path, so the resource URL is made into
		// an absolute path. URL paths are percent-encoded, so they are decoded first.
		URL url = getClass().getResource("/config/crosshair.png");
		if (url != null) {
			File crosshair = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
			crosshairPath = crosshair.getAbsolutePath();
		}
	}

	/**
	 * Handles requests from Google Earth. View parameters are stored, the
	 * URI selects the KML returned.
	 * @param uri Requested URI
	 * @param method Request method
	 * @param header Header properties
	 * @param parms Parameters parsed from the request
	 * @return KML response for Google Earth
	 */
	public synchronized Response serve(String uri, String method, Properties header, Properties parms) {
		// Each parameter is handled on its own and unknown names are ignored. A value that fails
		// to parse only skips that field, which keeps its last value.
		Enumeration e = parms.propertyNames();

		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();

			try {
				if ("lon".equals(name)) {
					// Longitude of map center displayed in Google Earth
					centerLon = Double.parseDouble(parms.getProperty(name));
				} else if ("lat".equals(name)) {
					// Latitude of map center displayed in Google Earth
					centerLat = Double.parseDouble(parms.getProperty(name));
				} else if ("west".equals(name)) {
					// West = left display boundary of Google Earth as longitude
					west = Double.parseDouble(parms.getProperty(name));
				} else if ("south".equals(name)) {
					// South = lower display boundary of Google Earth as latitude
					south = Double.parseDouble(parms.getProperty(name));
				} else if ("east".equals(name)) {
					// East = right display boundary of Google Earth as longitude
					east = Double.parseDouble(parms.getProperty(name));
				} else if ("north".equals(name)) {
					// North = upper display boundary of Google Earth as latitude
					north = Double.parseDouble(parms.getProperty(name));
				} else if ("range".equals(name)) {
					// Range with which Google Earth currently displays the map
					range = parms.getProperty(name);
				} else if ("tilt".equals(name)) {
					// Tilt with which Google Earth currently displays the map
					tilt = parms.getProperty(name);
				} else if ("heading".equals(name)) {
					// Heading with which Google Earth currently displays the map
					heading = parms.getProperty(name);
				}
			} catch (NumberFormatException ex) {
				System.out.println("Received invalid " + name + " value from google earth: " + parms.getProperty(name));
			}
		}

		// Build KML file string to be sent to Google Earth
		StringBuffer kml = new StringBuffer();
		// Any URI other than /kml or /ping gets an empty body with HTTP 200.
		if ("/kml".equals(uri)) {
			// Add JCAP PM ping service to google earth Places list
			kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			kml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\n");
			// This id is the target of the later Delete and Create updates and must match them.
			kml.append("<Document id=\"JCapPMGeoTagger\">\n");
				kml.append("<open>1</open>\n");
				kml.append("<name>Geotag group</name>\n");
				kml.append("<NetworkLink>\n");
					kml.append("<open>1</open>\n");
					kml.append("<name>Geotagger</name>\n");
					kml.append("<description>The current shown item in JCapPM's fast-access-panel can be tagged with the longitude and latitude displayed at the center of Google Earth when this Geotagger node is active.</description>\n");
					kml.append("<visibility>1</visibility>\n");
					kml.append("<open>1</open>\n");
					kml.append("<refreshVisibility>0</refreshVisibility>\n");
					kml.append("<flyToView>0</flyToView>\n");
					kml.append("<Link>\n");
						// The link points back to this server on loopback and the same port, so
						// Google Earth polls /ping here.
						kml.append("<href>http://127.0.0.1:" + port + "/ping</href>\n");
						kml.append("<refreshMode>onInterval</refreshMode>\n");
						// Polled once a second, so a flag set by showCurrent, hideCurrent or
						// stopServer goes out within about a second. With onStop, a poll also
						// follows one second after the camera stops.
						kml.append("<refreshInterval>1</refreshInterval>\n");
						kml.append("<viewRefreshMode>onStop</viewRefreshMode>\n");
						kml.append("<viewRefreshTime>1</viewRefreshTime>\n");
						// Get google earth center lon/lat from the following fields
						kml.append("<viewFormat>lon=[lookatLon]&amp;lat=[lookatLat]&amp;west=[bboxWest]&amp;south=[bboxSouth]&amp;east=[bboxEast]&amp;north=[bboxNorth]&amp;range=[lookatRange]&amp;tilt=[lookatTilt]&amp;heading=[lookatHeading]</viewFormat>\n");
					kml.append("</Link>\n");
				kml.append("</NetworkLink>\n");
				kml.append("<ScreenOverlay>\n");
					kml.append("<name>Crosshair</name>\n");
					kml.append("<visibility>1</visibility>\n");
					kml.append("<description>The point under the crosshair will be taken when geotagging items with JCapPM.</description>\n");
					kml.append("<Icon>\n");
						kml.append("<href>" + crosshairPath + "</href>\n");
					kml.append("</Icon>\n");
					// overlayXY and screenXY both at 0.5 pin the image center to the view center.
					// A size of 0 keeps the image's own pixel size.
					kml.append("<overlayXY x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
					kml.append("<screenXY x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
					kml.append("<rotationXY x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
					kml.append("<size x=\"0\" y=\"0\" xunits=\"pixels\" yunits=\"pixels\"/>\n");
				kml.append("</ScreenOverlay>\n");
			kml.append("</Document>\n");
			kml.append("</kml>\n");
		} else if ("/ping".equals(uri)) {
			if (deleteTaggerNode) {
				kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				kml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\n");
				kml.append("<NetworkLinkControl>\n");
					kml.append("<Update>\n");
						// Delete geo tagger node
						kml.append("<targetHref>http://127.0.0.1:" + port + "/kml</targetHref>\n");
						kml.append("<Delete>\n");
							kml.append("<Document targetId=\"JCapPMGeoTagger\"/>\n");
						kml.append("</Delete>\n");
					kml.append("</Update>\n");
				kml.append("</NetworkLinkControl>\n");
				kml.append("</kml>\n");
				deleteTaggerNode = false;
			} else if (showCurrent) {
				// Send data of the current item back to ping client in KML-coded form
				kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				kml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\n");
				kml.append("<NetworkLinkControl>\n");
					kml.append("<Update>\n");
						// Delete
						kml.append("<targetHref>http://127.0.0.1:" + port + "/kml</targetHref>\n");
						// The old placemark is deleted before it is created again, so repeated
						// calls replace it rather than add a second one with the same id.
						kml.append("<Delete>\n");
							kml.append("<Placemark targetId=\"currentPlacemark\"/>\n");
						kml.append("</Delete>\n");
						// Re-create
						kml.append("<Create>\n");
							kml.append("<Document targetId=\"JCapPMGeoTagger\">\n");
								kml.append("<Placemark id=\"currentPlacemark\">\n");
									kml.append("<name>\n");
										// Only the name comes from outside this class and needs
										// escaping.
										kml.append(escapeXml(showCurrentName));
									kml.append("</name>\n");
									kml.append(showCurrentItem);
								kml.append("</Placemark>\n");
							kml.append("</Document>\n");
						kml.append("</Create>\n");
					kml.append("</Update>\n");
				kml.append("</NetworkLinkControl>\n");
				kml.append("</kml>\n");
				showCurrent = false;
			} else if (hideCurrent) {
				// Delete placemark of current item in Google Earth
				kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				kml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\n");
				kml.append("<NetworkLinkControl>\n");
					kml.append("<Update>\n");
						// Delete
						kml.append("<targetHref>http://127.0.0.1:" + port + "/kml</targetHref>\n");
						kml.append("<Delete>\n");
							kml.append("<Placemark targetId=\"currentPlacemark\"/>\n");
						kml.append("</Delete>\n");
					kml.append("</Update>\n");
				kml.append("</NetworkLinkControl>\n");
				kml.append("</kml>\n");
				hideCurrent = false;
			} else {
				// No changes to KML, send empty response
				kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				// An empty kml element tells Google Earth there is nothing to change.
				kml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\"/>\n");
			}
		}
		return new Response(HTTP_OK, MIME_KML, kml.toString());
	}

	/**
	 * Escapes XML special characters; null is returned unchanged.
	 */
	private static String escapeXml(String text) {
		// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if (text == null) return null;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				case '\'': result.append("&apos;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Last center longitude sent by google earth.
	 */
	public double getLastCenterLon() {return centerLon;}

	/**
	 * Last center latitude sent by google earth.
	 */
	public double getLastCenterLat() {return centerLat;}

	/**
	 * Left google earth display boundary as longitude.
	 */
	public double getWest() {return west;}

	/**
	 * South google earth display boundary as latitude.
	 */
	public double getSouth() {return south;}

	/**
	 * East google earth display boundary as longitude.
	 */
	public double getEast() {return east;}

	/**
	 * North google earth display boundary as latitude.
	 */
	public double getNorth() {return north;}

	/**
	 * Range with which google earth currently displays the map.
	 */
	public String getRange() {return range;}

	/**
	 * Tilt with which google earth currently displays the map.
	 */
	public String getTilt() {return tilt;}

	/**
	 * Heading with which google earth currently displays the map.
	 */
	public String getHeading() {return heading;}

	/**
	 * Whether the server is still running.
	 */
	public boolean isRunning() {return isRunning;}

	/**
	 * Port that GeoTagServer is bound to.
	 */
	public int getPort() {return port;}

	/**
	 * Shutdown the server. Waits up to three seconds for Google Earth to
	 * fetch the deletion of the geotagger node before stopping.
	 */
	public void stopServer() {
		// Request deletion of the geotagger node with the next ping
		deleteTaggerNode = true;

		// Runs in its own thread so the caller does not block while Google Earth fetches the
		// delete.
		new Thread() {
			public void run() {
				int sleepMillis = 100;
				int maxWaitMillis = 3000;
				// Checks every 100 ms for at most 3000 ms, 30 checks in all. The /ping handler
				// clears the flag once the delete is sent. If Google Earth never polls, the server
				// still stops after about three seconds.
				while (deleteTaggerNode && maxWaitMillis > 0) {
					try {sleep(sleepMillis); maxWaitMillis -= sleepMillis;} catch (InterruptedException e) {}
				}
				stopServerDo();
				isRunning = false;
			}
		}.start();
	}

	/**
	 * Encapsulation of server killer for calling from thread started in
	 * stopServer().
	 */
	private void stopServerDo() {super.stopServer();}

	/**
	 * Show data of the current item in Google Earth with the next ping.
	 * A second point makes a rectangle, view points make lines through the
	 * item's position.
	 */
	public synchronized void showCurrent(String showCurrentName, Longitude lon, Latitude lat, Longitude lon2, Latitude lat2, Longitude lonV, Latitude latV, Longitude lonV2, Latitude latV2, String range, String tilt, String heading) {
		// Each call replaces the previous content. If lon or lat is null the buffer stays empty,
		// but the placemark is still sent with just its name.
		showCurrentItem = new StringBuffer();
		this.showCurrentName = showCurrentName;
		if ((lon != null) && (lat != null)) {
			double d_lon = lon.getDecWithSign();
			double d_lat = lat.getDecWithSign();
			double lookAtLon = d_lon;
			double lookAtLat = d_lat;
			boolean drawPoint = true;
			showCurrentItem.append("<MultiGeometry>\n");
			// Rectangle display of current item on geo tagger node
			if ((lon2 != null) && (lat2 != null)) {
				double d_lon2 = lon2.getDecWithSign();
				double d_lat2 = lat2.getDecWithSign();
				StringBuffer coord = new StringBuffer();
				// Corners go (lon,lat), (lon2,lat), (lon2,lat2), (lon,lat2) and back to the start
				// to close the outline. Example for 10/50 and 11/51: "10.0,50.0,0 11.0,50.0,0
				// 11.0,51.0,0 10.0,51.0,0 10.0,50.0,0".
				coord.append("" + d_lon);
				coord.append("," + d_lat);
				coord.append(",0 " + d_lon2);
				coord.append("," + d_lat);
				coord.append(",0 " + d_lon2);
				coord.append("," + d_lat2);
				coord.append(",0 " + d_lon);
				coord.append("," + d_lat2);
				coord.append(",0 " + d_lon);
				coord.append("," + d_lat);
				coord.append(",0");
				showCurrentItem.append(getLineString(coord));
				drawPoint = false;
				// Center between the corners of the rectangle
				lookAtLon = (d_lon - d_lon2)/2 + d_lon2;
				lookAtLat = (d_lat - d_lat2)/2 + d_lat2;
			}
			// Line display of current item on geo tagger node
			if ((lonV != null) && (latV != null) && (lonV2 != null) && (latV2 != null)) {
				StringBuffer coord = new StringBuffer();
				coord.append("" + lonV.getDecWithSign());
				coord.append("," + latV.getDecWithSign());
				coord.append(",0 " + d_lon);
				coord.append("," + d_lat);
				coord.append(",0 " + lonV2.getDecWithSign());
				coord.append("," + latV2.getDecWithSign());
				coord.append(",0");
				showCurrentItem.append(getLineString(coord));
				// Turns the point back on, so a rectangle with view lines also shows the item
				// point.
				drawPoint = true;
				// Center on the item's coordinates
				lookAtLon = d_lon;
				lookAtLat = d_lat;
			} else if ((lonV != null) && (latV != null)) {
				StringBuffer coord = new StringBuffer();
				coord.append("" + lonV.getDecWithSign());
				coord.append("," + latV.getDecWithSign());
				coord.append(",0 " + d_lon);
				coord.append("," + d_lat);
				coord.append(",0");
				showCurrentItem.append(getLineString(coord));
				drawPoint = true;
				// Center on the item's coordinates
				lookAtLon = d_lon;
				lookAtLat = d_lat;
			}
			// Point display of current item on geo tagger node
			if (drawPoint) {
				showCurrentItem.append("<Point>\n");
				showCurrentItem.append("<coordinates>");
					// Appending a double uses Double.toString, so the decimal separator is always
					// a dot whatever the locale.
					showCurrentItem.append(d_lon);
					showCurrentItem.append(",");
					showCurrentItem.append(d_lat);
				showCurrentItem.append("</coordinates>\n");
				showCurrentItem.append("</Point>\n");
			}
			showCurrentItem.append("</MultiGeometry>\n");
			// Look at center that GE should jump to (only if range has been supplied)
			if (!"".equals(range)) {
				showCurrentItem.append("<LookAt>\n");
					showCurrentItem.append("<longitude>");
					showCurrentItem.append(lookAtLon);
					showCurrentItem.append("</longitude>");
					showCurrentItem.append("<latitude>");
					showCurrentItem.append(lookAtLat);
					showCurrentItem.append("</latitude>");
					showCurrentItem.append("<range>");
					showCurrentItem.append(range);
					showCurrentItem.append("</range>");
					showCurrentItem.append("<tilt>");
					showCurrentItem.append(tilt);
					showCurrentItem.append("</tilt>");
					showCurrentItem.append("<heading>");
					showCurrentItem.append(heading);
					showCurrentItem.append("</heading>");
				showCurrentItem.append("</LookAt>\n");
			}
		}
		showCurrent = true;
	}

	/**
	 * Wraps coordinates into LineString block.
	 * @param coord Coordinate list string for KML document
	 */
	private StringBuffer getLineString(StringBuffer coord) {
		StringBuffer result = new StringBuffer();
		result.append("<LineString>\n");
		// tessellate 1 makes the line follow the terrain.
		result.append("<tessellate>1</tessellate>\n");
		result.append("<coordinates>\n");
		result.append(coord);
		result.append("</coordinates>\n");
		result.append("</LineString>\n");
		return result;
	}

	/**
	 * Hide placemark of current item in Google Earth.
	 */
	public synchronized void hideCurrent() {hideCurrent = true;}
}
