/*
 * Plain holder for the values of one placemark: names, paths, description, position, altitude and
 * camera view, read directly by subclasses or classes in the same package.
 */
package com.lorleria.jcap;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

/**
 * Class which define all essential values for KML Placemark Elements.
 */
public class KmlInfos {
    protected String name, thumbName, diffPath, 
                     description;
    protected Longitude lon;
    protected Latitude lat;
    protected float alt;
    protected String tilt, heading, range;

    /**
     * Longitude and latitude stay null here; tilt, heading and range are kept as strings.
     */
    public KmlInfos() {
        this.name = "";
        this.thumbName = "";
        this.diffPath = "";
        this.description = "";
        this.alt = 0F;
        this.tilt = "0";
        this.heading = "0";
        this.range = "10000";
    }
}
