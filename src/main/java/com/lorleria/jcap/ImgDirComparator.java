package com.lorleria.jcap;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two objects of class java.io.File.
 * Files and directories are grouped (files first by default) and
 * then sorted by name or by last modification time.
 *
 */

public class ImgDirComparator implements Comparator {

	// next 2 variable can be useful to set if files should appear first or directories first.
	// and if they should be sorted descending or ascending
	private int whatFirst = 1; // +1 = files first; -1 = directories first
	private int fileOrder = 1; // +1 = ascending ; -1 = desscending
	private boolean fileByName = true;
	
	/**
	 * Constructor.
	 * Files first, ascending by name.
	 */
	public ImgDirComparator() {
	}

	/**
	 * Constructor.
	 * Files and directories will sorted dependent of parameters.
	 */
	public ImgDirComparator(boolean defaultFirst, boolean defaultOrder) {
		// True keeps the default, false switches it: files first and ascending are the defaults.
		if (!defaultFirst) setDirsFirst();
		if (!defaultOrder) setFileDescending();
	}
	
	/**
	 * Compare these 2 objects in order to give back 
	 * 0 if they are equal or one of them is null,
	 * a positive integer if the first File sorts after the second one,
	 * a negative integer if the first File sorts before the second one.
	 */
	public int compare(Object o1, Object o2) {
		// A null compares equal to anything, so where nulls end up is left to the sort.
		if (o1 != null && o2 !=null) {
			File f1 = (File)o1;
			File f2 = (File)o2;
			// With whatFirst = 1 a file gets -1 against a folder, so files come first; -1 flips
			// this.
			if (f1.isFile() && f2.isDirectory()) {
				return -1 * whatFirst;
			}
			if (f1.isDirectory() && f2.isFile()) {
				return 1 * whatFirst;
			}
			// Only entries of the same kind, or entries that are neither file nor folder, reach
			// the name or time comparison.
			if (fileByName)
				return compareByName (f1, f2, fileOrder);
			else
				return compareByTime (f1, f2, fileOrder);
		}
		return 0;
	}
	
    /**
     * Compares this file name with the specified file name.
     * 
     * @param f1 a file to compare.
     * @param f2 a file to compare.
     * @return 0 if the names are equal, a negative integer if this file
     * name is lexicographically less than the file name argument, or a
     * positive integer if this file name is lexicographically
     * greater than the file name argument (multiplied by order).
     */
	private int compareByName(File f1, File f2, int order) {
	   String n1 = f1.getName();
	   String n2 = f2.getName();
	   // The comparison is case-sensitive by char value, so "Z.jpg" sorts before "a.jpg". An order
	   // of -1 reverses it.
	   return n1.compareTo(n2) * order;
	}

    /**
     * Compares the last modification times of the files.
     * 
     * @param f1 a file to compare.
     * @param f2 a file to compare.
     * @return 0 if the times are equal, a negative integer if the first
     * time is earlier, or a positive integer if it is later
     * (multiplied by order).
     */
	private int compareByTime(File f1, File f2, int order) {
	   // lastModified is 0 for a file that does not exist, so such entries sort first when
	   // ascending.
	   Long t1 = new Long(f1.lastModified());
	   Long t2 = new Long(f2.lastModified());
	   return t1.compareTo(t2) * order;
	}

	/**
	 * Set files first.
	 */
	public void setFilesFirst() {
		whatFirst = 1;
	}

	/**
	 * Set Directories first.
	 */
	public void setDirsFirst() {
		whatFirst = -1;
	}

	/**
	 * Set files ascending.
	 */
	public void setFileAscending() {
		fileOrder = 1;
	}

	/**
	 * Set files descending.
	 */
	public void setFileDescending() {
		fileOrder = -1;
	}

	/**
	 * Set ordering by name or by time.
	 */
	public void setFileByName(boolean b) {
		fileByName = b;
	}
}
