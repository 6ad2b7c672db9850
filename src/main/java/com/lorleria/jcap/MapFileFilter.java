/*
 * Accepts exactly those files that Util.isMapFile reports as maps.
 */
package com.lorleria.jcap;

import java.io.File;
import java.io.FileFilter;

public class MapFileFilter implements FileFilter{

	/**
	 * accepts map files only
	 */
	public boolean accept(File f) {
		return Util.isMapFile(f);
	}

}
