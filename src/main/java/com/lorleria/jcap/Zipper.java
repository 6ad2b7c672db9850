package com.lorleria.jcap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class provides simple utilities to zip and unzip files.
 *
 */
public class Zipper {	
  
	/**
	 * Zips the specified files in an archive with the specified name. The source files remain untouched.
	 * @param files An array of File objects to add to the archive.
	 * @param archiveName The name of the archive to create.
	 * @param keepPath If true, the full path of the files is kept in the ZIP;
	 * if false only their name is stored. 
	 * @return The number of entries in the *created* archive.
	 */
	public static int zip(File files[], String archiveName, boolean keepPath) {
		if (files == null || files.length == 0) { return 0;	}
		int entries = 0;
		int bytesRead = 0;			
		byte data[] = new byte[1024];
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archiveName));
			out.setMethod(ZipOutputStream.DEFLATED);
			out.setLevel(Deflater.BEST_COMPRESSION);
			for (int i=0; i<files.length; i++) {
				try {
					// With keepPath the absolute path becomes the entry name. Otherwise two files
					// with the same base name give a duplicate entry: putNextEntry throws, the
					// exception is caught, and that file is not counted.
					ZipEntry entry = new ZipEntry(keepPath ? files[i].getAbsolutePath() : files[i].getName());
					entry.setTime(files[i].lastModified());
					FileInputStream in = new FileInputStream(files[i]);
					try {
						out.putNextEntry(entry);
						while ((bytesRead = in.read(data, 0, data.length)) != -1) {
							out.write(data, 0, bytesRead);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
					// Only files written without an exception are counted. A failing file is
					// skipped and the following files are still added.
					entries++;
				}	catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return entries;
	}

	/**
	 * Unzips the specified Zipfile.
	 * @param archive The Zip file to unzip.
	 * @return The integer number of entries created (0 if invalid archive).
	 */
	public static int unzip(File archive) {
		// A missing archive returns 0. Any failure while reading returns the count reached so far.
		if (archive == null || !archive.exists()) { return 0;	}
		int entries = 0;
		try (ZipFile zf = new ZipFile(archive)) {
			Enumeration enumer = zf.entries();
			while ( enumer.hasMoreElements() ) {
				ZipEntry target = (ZipEntry) enumer.nextElement();
				// Directory entries and entries skipped by saveEntry are still counted.
				saveEntry(zf, target, archive.getParentFile()); // save files at the same place
				entries++;
			}
		}	catch (Exception e) {
		}
		return entries;
	}
	
	private static void saveEntry(ZipFile zf, ZipEntry target, File targetDir) throws ZipException, IOException {
		File file = new File(targetDir.getAbsolutePath() + File.separator + target.getName());
		// entries that would be written outside the target directory are skipped
		if (!file.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
			return;
		}
		if ( !target.isDirectory() ) {
			InputStream is = zf.getInputStream(target);
			BufferedInputStream bis = new BufferedInputStream(is);
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				int c;
				while ((c = bis.read()) != -1) {
					bos.write((byte) c);
				}
			} finally {
				bos.close();
				fos.close();
				bis.close();
			}
			// getTime returns -1 when the entry carries no time, and the file's own time is then
			// left as it is.
			if (target.getTime() != -1) {
				file.setLastModified(target.getTime());
			}
		}
	}

}
