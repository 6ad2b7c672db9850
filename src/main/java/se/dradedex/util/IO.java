package se.dradedex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes map files in properties syntax, such as jAlbum's comments.properties
 * (key = file or folder name, value = comment).
 */
public class IO {

	/**
	 * Returns a mutable map of the file's entries; a missing file gives an empty map.
	 */
	public static Map readMapFile(File f) throws IOException {
		Properties props = new Properties();
		if (f.exists()) {
			InputStream in = new FileInputStream(f);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		return new HashMap(props);
	}

	/**
	 * Writes all entries of map to the file, replacing its contents.
	 */
	public static void writeMapFile(Map map, File f) throws IOException {
		Properties props = new Properties();
		props.putAll(map);
		OutputStream out = new FileOutputStream(f);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}
}
