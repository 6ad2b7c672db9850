/*
 * Static helpers for a photo album tool: they locate the sidecar text files kept beside images and
 * folders, recognise supported image and extra file types, read and write text in the configured
 * encoding, load thumbnails or type icons, scale images, and move Swing control state to and from
 * the shared JCap.prop properties. Class initialisation runs in textual order, loading the folder
 * and default icons, the fixed image extension set, and then an extension-to-icon map parsed from
 * an XML resource; that last step falls back to DEFAULT_FILE_ICON, so it must stay below it.
 * Sidecar paths are derived through getMetaFile and getFilenameLabel, and the mutable map file
 * name changes how map images are treated there. Most failures show a modal warning dialog or
 * return a default rather than throw.
 */
package com.lorleria.jcap;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Util serves as a namespace for general convenience methods to handle common tasks.
 *
 */

public class Util {

    /**
     * Platform separator, used by the one-argument readFile to rejoin lines.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Suffixes that getMetaFile appends to a file label or folder name, e.g. pic.jpg gives
     * pic_description.txt.
     */
    public static final String DESCRIPTION_EXT = "_description.txt";
    public static final String KEYWORDS_EXT = "_keywords.txt";
    public static final String CAPTION_EXT = ".txt";
    public static final String FOLDERINFO_FILENAME = "_folderInfo.txt";
    public static final String MAPINFO_EXT = "_mapInfo.txt";
    public static final String XYROUTE_EXT = "_xyRoute.txt";
    public static final String GM_MARKERS_EXT = "_googleMap.txt";
    public static final String MAP_FILENAME = "_map.jpg";
    /**
     * map_filename and map_file must stay in step; setMapFileName updates both, and isMapFileName
     * compares against map_file.
     */
    private static String map_filename = MAP_FILENAME;
    /**
     * Declared after map_filename because static fields initialise in textual order; above it,
     * map_file would be built from null.
     */
    private static File map_file = new File(map_filename);
    public static final String ALBUMFILES_FILENAME = "albumfiles.txt";
    public static final String BACKUP_MAPINFO_FILENAME = "mapInfo.zip";
    public static final String BACKUP_MAPINFOMAP_FILENAME = "mapInfoOfMap.zip";
    public static final String BACKUP_FOLDERINFO_FILENAME = "folderInfo.zip";
    /**
     * Used by dirsToMaps to find the map image inside a folder.
     */
    public static final MapFileFilter MAPFILEFILTER =
        new MapFileFilter();
    public static final String INDEX_PROPERTIES_FILENAME = "index.properties";
    public static final String IMAGESERVER_PROPERTIES_FILENAME =
          "imageServer.properties";
    public static final String FILE_TYPES_JCAPPM = "config/filetypesJCapPM.xml";
    public static final String GEOTAG_FILENAME = "config/GeoTag.kml";

    /**
     * Returned by loadImage for any directory.
     */
    private static Image SUBDIR_IMG = null;

    static {
        // The absolute resource path is resolved from the classpath root, not from this class's
        // package.
        try {
            SUBDIR_IMG =
                new ImageIcon(Class.forName(
                    "com.lorleria.jcap.Util")
                        .getResource("/images/folder.png"))
                            .getImage();
        } catch (ClassNotFoundException ex) {
            showWarning(
                "Exeption while getting icon \"/images/folder.png\":" +
                    ex.toString(), "Error");
        }
    }

    /**
     * Fallback icon for extended types whose configured icon cannot be found; it is assigned here
     * before loadSupportedFileTypes runs further down.
     */
    private static Image DEFAULT_FILE_ICON = null;

    static {
        try {
            DEFAULT_FILE_ICON =
                new ImageIcon(Class.forName(
                    "com.lorleria.jcap.Util")
                        .getResource("/images/unknown.png"))
                            .getImage();
        } catch (ClassNotFoundException ex) {
            showWarning(
                "Exeption while getting icon \"/images/unknown.png\":" +
                    ex.toString(), "Error");
        }
    }

    /**
     * Filled once by the static block below; raw collections holding String keys and, for the map,
     * Image values.
     */
    private static HashSet SUPPORTED_IMAGE_TYPES;
    private static HashSet SUPPORTED_FILE_TYPES;
    private static HashMap SUPPORTED_FILE_TYPES_ICONS;

    /**
     * Thumbnail suffix; matched only in all-lower or all-upper case, so "x.Thm" is not a
     * thumbnail.
     */
    private static String THM_FILE_EXT = "thm";

    static {
        // Runs after both icon blocks above, because loadSupportedFileTypes reads
        // DEFAULT_FILE_ICON.
        loadSupportedImageTypes();
        loadSupportedFileTypes();
    }

    /**
     *  Creates the set of lower cased extensions of supported image types.
     */
    private static void loadSupportedImageTypes() {
        // Entries are lower case because isSupportedFileType lower-cases the extension before
        // looking it up.
        SUPPORTED_IMAGE_TYPES = new HashSet();
        SUPPORTED_IMAGE_TYPES.add("jpg");
        SUPPORTED_IMAGE_TYPES.add("jpeg");
        SUPPORTED_IMAGE_TYPES.add("jpe");
        SUPPORTED_IMAGE_TYPES.add("gif");
        SUPPORTED_IMAGE_TYPES.add("png");
    }

    /**
     * A null parent centres the dialog on screen; it is modal, so the calling thread blocks until
     * it is closed, including during class initialisation.
     */
    private static void showWarning(String text, String title) {
        JOptionPane.showMessageDialog(null, text, title,
            JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Caches the Class lookup used by loadSupportedFileTypes.
     */
    static Class utilClass;

    /**
     * Parses the file types XML and, for each "type" element that has an "icon" attribute,
     * registers the text of each direct child "ext" element in SUPPORTED_FILE_TYPES and maps it to
     * that icon. Types without an icon attribute contribute no extensions.
     */
    private static void loadSupportedFileTypes() {
        Image icon = null;
        SUPPORTED_FILE_TYPES_ICONS = new HashMap();
        SUPPORTED_FILE_TYPES = new HashSet();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        InputStream is = null;
        try {
            Class c = utilClass;
            if (c == null) {
                try {
                    c = Class.forName("com.lorleria.jcap.Util");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                utilClass = c;
            }
            is =
                c.getClassLoader()
                    .getResourceAsStream(Util.FILE_TYPES_JCAPPM);
            // A missing resource leaves both collections empty without any warning, so only the
            // fixed image types are supported.
            if (is != null) {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(is);
                NodeList types = doc.getElementsByTagName("type");
                for (int i = 0; i < types.getLength(); i++) {
                    Node type = types.item(i);
                    if (type.hasAttributes()) {
                        Node iconNode =
                            type.getAttributes().getNamedItem("icon");
                        if (iconNode != null) {
                            try {
                                URL iconURL = Class.forName(
                                    "com.lorleria.jcap.Util").getResource(
                                    "/images/" + iconNode.getNodeValue());
                                // An icon named in the XML but absent under /images/ falls back to
                                // the default icon, and the type's extensions are still
                                // registered.
                                if (iconURL != null) {
                                    icon =
                                        new ImageIcon(
                                            iconURL).getImage();
                                } else {
                                    icon = DEFAULT_FILE_ICON;
                                }
                                // Only direct children are scanned, so "ext" elements nested
                                // deeper are ignored.
                                NodeList ext = type.getChildNodes();
                                for (int j = 0; j < ext.getLength(); j++) {
                                    Node extNode = ext.item(j);
                                    if (extNode.getNodeName().equals("ext")) {
                                        Text newText =
                                            (Text) extNode.getFirstChild();
                                        try {
                                            if (newText != null) {
                                                String newExt =
                                                    newText.getNodeValue();
                                                // Blank extension text is skipped, so it never
                                                // becomes a key that would match extensionless
                                                // names.
                                                if (newExt == null ||
                                                    newExt.trim().equals("")) {
                                                    continue;
                                                }
                                                // Extensions are stored as written;
                                                // isSupportedFileType looks them up by the
                                                // lower-cased extension.
                                                SUPPORTED_FILE_TYPES.add(newExt);
                                                // If several types list the same extension, the set
                                                // keeps a single entry and the icon from the later
                                                // type replaces the earlier one.
                                                SUPPORTED_FILE_TYPES_ICONS.put(
                                                    newExt, icon);
                                            }
                                        } catch (DOMException ex) {
                                            showWarning(
                                                "Exeption while getting extended file extension:\n" +
                                                    ex.toString(),
                                                "Error while reading config/filetypesJCapPM.xml");
                                        }
                                    }
                                }
                            } catch (DOMException ex) {
                                showWarning(
                                    "Exeption while getting icon for extended file:\n" +
                                        ex.toString(),
                                    "Error while reading config/filetypesJCapPM.xml");
                            } catch (ClassNotFoundException ex) {
                                showWarning(
                                    "Exeption while getting extended file extension:\n" +
                                        ex.toString(),
                                    "Error while reading config/filetypesJCapPM.xml");
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException ex) {
            // Parse or read failures leave the collections as they are and are reported both in a
            // dialog and on the console.
            showWarning(
                "Unable to load extended file extensions!\n" + ex.toString(),
                "Error while reading config/filetypesJCapPM.xml");
            ex.printStackTrace();
        } catch (SAXException ex) {
            showWarning(
                "Unable to load extended file extensions!\n" + ex.toString(),
                "Error while reading config/filetypesJCapPM.xml");
            ex.printStackTrace();
        } catch (IOException ex) {
            showWarning(
                "Unable to load extended file extensions!\n" + ex.toString(),
                "Error while reading config/filetypesJCapPM.xml");
            ex.printStackTrace();
        } finally {
            // The stream is closed whatever happens; a failure to close is ignored, since the data
            // has already been consumed.
            try { if (is != null) is.close(); } catch (IOException ex) { }
        }
    }

    /**
     * Reads the contents of f to a String, replacing newline characters
     * with Util.LINE_SEPARATOR.  If an IOException occurs, a alert dialog pops up
     * with an informational message and returns an empty String.
     *
     * @param f the File to read
     * @return the contents of f as a String
     */
    public static String readFile(File f) {
        // Delegates using the platform separator.
        return readFile(f, LINE_SEPARATOR);
    }

    /**
     * Reads the contents of f to a String, replacing newline characters
     * with suppliedLineSeparator.  If an IOException occurs, a alert dialog pops up
     * with an informational message and returns an empty String.
     *
     * @param f the File to read
     * @param suppliedLineSeparator the line separator to use
     * @return the contents of f as a String
     */
    public static String readFile(File f, String suppliedLineSeparator) {
        try {
            StringBuffer sb = new StringBuffer();
            // A null or unreadable file yields "" with no dialog; only a failure during reading
            // shows one.
            if ((f != null) && (f.canRead())) {
                BufferedReader br =
                    new BufferedReader(
                        new InputStreamReader(new FileInputStream(f), 
                            JCap.prop.getProperty("PosMapEncoding") + ""));
                String line;
                while ((line = br.readLine()) != null) {
                    // The separator goes only between lines, so a trailing line break is dropped:
                    // the text "a\nb\n" becomes "a" + separator + "b".
                    if (sb.length() > 0) {
                        sb.append(suppliedLineSeparator);
                    }
                    sb.append(line);
                }
                br.close();
            }
            return sb.toString();
        } catch (IOException ex) {
            // f is non-null here, because an IOException can only arise after the null check
            // above.
            showWarning("The file " + f.getName() + " could not be read.",
                        "Read error");
            return "";
        }
    }

    /**
     * Saves data to f. If an IOException occurs, a alert dialog pops up
     * with an informational message and returns false.
     *
     * @param f the File to save to
     * @return <code>true</code> if the file was successfuly saved,
     * <code>false</code> otherwise.
     */
    public static boolean saveFile(File f, StringBuffer data) {
        try {
            // Creates the file if it is missing; an existing file is kept, and its return value is
            // ignored.
            f.createNewFile();
            if (!f.canWrite()) {
                // A write-protected file returns false without a dialog, unlike an IOException.
                return false;
            }
            // The stream truncates any existing content, so data replaces the whole file;
            // try-with-resources closes it even if writing fails.
            try (OutputStream file = new FileOutputStream(f)) {
                // Uses the same PosMapEncoding property as readFile, so files round-trip in one
                // charset, and a missing property fails the same way.
                Writer w = new OutputStreamWriter(file, JCap.prop.getProperty("PosMapEncoding")+"");
                PrintWriter pw = new PrintWriter(w);
                pw.print(data);
                pw.flush();
                pw.close();
            }
        } catch (IOException ex) {
            showWarning("The file " + f.getName() + " could not be saved.",
                        "Save error");
            return false;
        }
        return true;
    }

    public static boolean saveFile(File f, String data) {
        // Wraps the String so both overloads share one write path.
        return saveFile(f, new StringBuffer(data));
    }

    /**
     * Deletes the given file. Call the <code>gc()</code> method of a
     * <code>Runtime</code> to avoid that the operating system has an
     * open handle on the file, what would make it not deletable.
     * If <code>f</code> is not deleted by the operating system, a warning
     * dialog pops up.
     *
     * @param f the File to delete
     * @return <code>true</code> if the file is successfully deleted,
     * <code>false</code> otherwise.
     */
    public static boolean deleteFile(File f) {
        if (!deleteFileSilently(f)) {
            showWarning("The file " + f.getName() + " could not be deleted.",
                        "Delete error");
            return false;
        } else {
        	return true;
        }
    }

    public static boolean deleteFileSilently(File f) {
        // A null or already missing file counts as deleted.
        if ((f == null) || (!f.exists())) {
            return true;
        }
        if (!f.delete()) {
            // A failed delete triggers one garbage collection and then exactly one retry; the
            // second result is returned as is.
            System.gc();
            return f.delete();
        }
        return true;
    }

    public static File getDescriptionFile(File file) {
        return getMetaFile(file, DESCRIPTION_EXT);
    }

    public static File getKeywordsFile(File file) {
        return getMetaFile(file, KEYWORDS_EXT);
    }

    public static File getCaptionFile(File file) {
        return getMetaFile(file, CAPTION_EXT);
    }

    public static File getMapInfoFile(File file) {
        return getMetaFile(file, MAPINFO_EXT);
    }

    public static File getXYRouteFile(File file) {
        // getMetaFile is called first and its result is then moved up one folder: for
        // /album/trip/img.jpg it gives /album/trip/img_xyRoute.txt, and the result becomes
        // /album/trip_xyRoute.txt. For a directory /album/trip, the first step gives
        // /album/trip_xyRoute.txt, so the result is /album_xyRoute.txt.
        file = getMetaFile(file, XYROUTE_EXT);
        if (file != null) {
            file = new File(file.getParentFile().getParentFile(), file.getParentFile().getName() + XYROUTE_EXT);
        }
        return file;
    }

    public static File getGoogleMapMarkersFile(File file) {
        // Same two-step derivation as getXYRouteFile, with the Google map suffix:
        // /album/trip/img.jpg gives /album/trip_googleMap.txt.
        file = getMetaFile(file, GM_MARKERS_EXT);
        if (file != null) {
            file = new File(file.getParentFile().getParentFile(), file.getParentFile().getName() + GM_MARKERS_EXT);
        }
        return file;
    }

    /**
     * A folder gets a sibling named after it, e.g. /a/b gives /a/b_mapInfo.txt. The map image
     * stands for its folder, so /a/b/_map.jpg also gives /a/b_mapInfo.txt. Any other file gets its
     * label plus the suffix in its own folder, e.g. /a/b/pic.jpg gives /a/b/pic_mapInfo.txt.
     */
    public static File getMetaFile(File file, String ext) {
        if (file == null) {
            return file;
        }
        if (file.isDirectory()) {
            return new File(file.getParentFile(), file.getName() + ext);
        } else if (isMapFile(file)) {
            return new File(file.getParentFile().getParentFile(),
                file.getParentFile().getName() + ext);
        }
        return new File(file.getParentFile(), getFilenameLabel(file.getName()) +
            ext);
    }

    public static boolean imageOrFolderExistsForFilename(String filename, File folder) {
        // File.equals compares whole abstract paths, not names, so filename must be given in the
        // same form as the listed entries' paths to match.
        File inputShortFile = new File(getFilenameLabel(filename)) ;
        File[] files = folder.listFiles();
        for (int i =0, l = files.length; i < l; i++) {
            // A directory matches on its full path. A file matches when its absolute path minus
            // the extension equals the label and it is of a supported type, so pic.jpg matches but
            // pic_description.txt does not.
            if ((files[i].isDirectory() && inputShortFile.equals(files[i]))
                || (inputShortFile.equals(new File(getFilenameLabel(files[i].getAbsolutePath()))) &&
                isSupportedFileType(files[i].getName()))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportedFileType(String filename) {
        // The extension is lower-cased first, so "PIC.JPG" counts as a jpg.
        String lowerCasedFileExt = getLowerCasedFileExtension(filename);
        if (SUPPORTED_IMAGE_TYPES.contains(lowerCasedFileExt)) {
            return true;
        } else if (isExtendedFileType(lowerCasedFileExt)) {
            return true;
        }
        return false;
    }

    private static boolean isExtendedFileType(String fileExtension) {
        if (SUPPORTED_FILE_TYPES.contains(fileExtension)) {
            return true;
        }
        return false;
    }

    private static Image getIconForExtendedFileType(String fileExtension) {
        // Extensions not in the configured map get the default icon.
        if (SUPPORTED_FILE_TYPES_ICONS.containsKey(fileExtension)) {
            return (Image) SUPPORTED_FILE_TYPES_ICONS.get(fileExtension);
        } else {
            return DEFAULT_FILE_ICON;
        }
    }

    /**
     *  Convenience method to get the lower cased extension of the
     *  given path or filename.
     *  Returns an empty String, if no lower cased extension is found.
     *
     *  @param path String.
     *  @return String
     */
    public static String getLowerCasedFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        // The second condition always holds after a successful lastIndexOf; a trailing dot gives
        // "". For example, "Photo.JPG" gives "jpg" and "README" gives "".
        if ((dot != -1) && (dot < path.length())) {
            return path.substring(dot + 1).toLowerCase();
        }
        return "";
    }

    /**
     *  Convenience method to cut description, keywords and map info
     *  extensions, or else the part from the last dot, off of a path
     *
     *  @param path to cut
     *  @return path as String
     */
    public static String getFilenameLabel(String path) {
        // The suffix checks must come before the dot cut: "pic_description.txt" gives "pic",
        // whereas cutting at the dot would leave "pic_description". Caption files need no case of
        // their own because their ".txt" is removed by the dot rule.
        if (path.endsWith(DESCRIPTION_EXT)) {
            return path.substring(0, path.lastIndexOf(DESCRIPTION_EXT));
        }
        if (path.endsWith(KEYWORDS_EXT)) {
            return path.substring(0, path.lastIndexOf(KEYWORDS_EXT));
        }
        if (path.endsWith(MAPINFO_EXT)) {
            return path.substring(0, path.lastIndexOf(MAPINFO_EXT));
        }
        return Util.substringTilLastDot(path);
    }

    /**
     *  Gets the substring before the last(!) dot in the givenString.
     *  If no dot is found this method returns the given String.
     */

    public static String substringTilLastDot(String aString) {
        if (aString == null) {
            return null;
        }
        // Only the last dot counts: "archive.tar.gz" gives "archive.tar".
        int dot = aString.lastIndexOf('.');
        if (dot > -1) {
            return aString.substring(0, dot);
        } else {
            return aString;
        }
    }

    /**
     * Mutates and returns the same list: each directory that contains a map file is replaced, at
     * the same index, by that map file, so callers show the map in place of the folder. A null
     * list is returned unchanged.
     */
    public static List dirsToMaps(List images) {
        if (images != null) {
            for (int i = 0; i < images.size() ; i++) {
                File img = (File) images.get(i);
                if (img.isDirectory()) {
                    File[] mapFiles = img.listFiles(Util.MAPFILEFILTER);
                    if (mapFiles != null && mapFiles.length > 0) {
                        images.remove(i);
                        // When several entries pass the filter, the first one in listing order is
                        // used; File.listFiles guarantees no particular order.
                        images.add(i, mapFiles[0]);
                    }
                }
            }
            return images;
        } else {
            return images;
        }
    }

    /**
     * Loads the image provided by file, preferring an existing thumbnail file.
     *
     * @param file the File to read
     * @return the Image, or the folder or file type icon for folders and
     * extended file types
     */
    public static Image loadImage(File file) throws Throwable {
        // Directories never reach the decoder; they all share the folder icon.
        if (file.isDirectory()) {
            return SUBDIR_IMG;
        }
        // For a non-thumbnail file, a sibling with the same label and a .thm or .THM suffix is
        // preferred. The recursive call ends at once, because the thumbnail itself passes
        // isThmFile and skips this branch.
        if (!isThmFile(file)) {
            File dir = file.getParentFile();
            String label = Util.substringTilLastDot(file.getName());
            File thmFile = new File(dir, label + "." + THM_FILE_EXT.toLowerCase());
            if (!thmFile.exists()) {
                thmFile = new File(dir, label + "." + THM_FILE_EXT.toUpperCase());
            }
            if (thmFile.exists()) {
                return loadImage(thmFile);
            }
        }
        String fileExt = getLowerCasedFileExtension(file.getName());
        // Extended types are shown by their configured icon and are never decoded.
        if (isExtendedFileType(fileExt)) {
            return getIconForExtendedFileType(fileExt);
        } else {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                // The JPEG decoder is tried first; for GIF, PNG or any other non-JPEG data it
                // throws, the error is only printed, and control falls through to the ImageIcon
                // load below.
                JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(in);
                return decoder.decodeAsBufferedImage();
            } catch (Exception ex) {
                System.out.println("Exception in Util.loadImage: " +
                                          ex.toString());
            } finally {
                // The stream is closed in finally, so it is also closed on the successful return
                // from inside the try.
                if (in != null) {
                    try {
                        in.close();
                        in = null;
                    } catch (IOException ex) {
                        System.out.println(
                            "IOException in Util.loadImage: " + ex.toString());
                    }
                }
            }
            // ImageIcon loads through the AWT toolkit and waits for the image, which covers the
            // GIF and PNG types the JPEG decoder rejects.
            return new ImageIcon(file.getAbsolutePath()).getImage();
        }
    }

    public static boolean supportsEXIF(String path) {
        // The comparison is case-insensitive and limited to the three JPEG suffixes; gif and png
        // report false.
        if (path.toLowerCase().endsWith(".jpg") ||
            path.toLowerCase().endsWith(".jpeg") ||
            path.toLowerCase().endsWith(".jpe")) {
            return true;
        }
        return false;
    }

    public static Image scaleDown(Image image, Dimension boundingBox,
                                  ImageObserver observer) {
        int iw = image.getWidth(observer);
        int ih = image.getHeight(observer);
        // Images already inside the box, in both dimensions, are returned untouched and need not
        // be BufferedImages. A not yet loaded image reports -1 for its size, so it also passes
        // through unchanged.
        if ((iw > boundingBox.width) || (ih > boundingBox.height)) {
            if (!(image instanceof BufferedImage)) {
                image = Util.createBufferedImage(image, iw, ih, observer);
            }
            double xFactor = (double) iw / (double) boundingBox.width;
            double yFactor = (double) ih / (double) boundingBox.height;
            // The larger ratio keeps the aspect and fits both sides: 1600x1200 into 400x400 gives
            // factors 4 and 3, uses 4, and yields 400x300. The casts truncate fractional pixels.
            double bestFactor = Math.max(xFactor, yFactor);
            int newWidth = (int) ((double) iw / bestFactor);
            int newHeight = (int) ((double) ih / bestFactor);
            image = image.getScaledInstance(newWidth, newHeight,
                                            Image.SCALE_FAST);
            // The scaled instance is drawn into a new BufferedImage, so callers always get a
            // BufferedImage when scaling happens.
            return Util.createBufferedImage(image, newWidth, newHeight,
                                          observer);
        }
        else {
            return image;
        }
    }

    public static BufferedImage createBufferedImage(Image img, int iw,
                                                        int ih,
                                                        ImageObserver observer) {
        // An existing BufferedImage is returned as the same object, not copied, and the requested
        // size is ignored.
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        BufferedImage bi =
                new BufferedImage(iw, ih,
                                  BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, observer);
        return bi;
    }

    public static boolean isPropValue(String propName, String testVal,
                                      boolean defaultVal) {
        // Null arguments give false even when defaultVal is true.
        if (propName == null || testVal == null) {
            return false;
        }
        String propVal = JCap.prop.getProperty(propName);

        // The default applies only when the property is absent; any other value that is not
        // testVal, ignoring case, gives false.
        if (propVal == null) {
            return defaultVal;
        } else if (propVal.equalsIgnoreCase(testVal)) {
            return true;
        }
        return false;
    }

    public static void saveWindowPosition(String propNameX, String propNameY,
                                          Rectangle rect) {
        // Only the origin is stored, as decimal strings; the width and height of rect are not
        // saved.
        JCap.prop.setProperty(propNameX,
                                new Integer(rect.x).toString());
        JCap.prop.setProperty(propNameY,
                                      new Integer(rect.y).toString());
    }

    public static void setSelected(AbstractButton aButton, String propName,
                                   boolean defaultVal) {
        if (aButton != null) {
            // Uses "1" as the selected marker, matching the 1/0 values produced by getSelected.
            aButton.setSelected(Util.isPropValue(propName, "1", defaultVal));
        }
    }

    public static void setSelectedIndex(JComboBox aBox, String propName,
                                        int defaultIndex) {
        if (aBox != null && propName != null) {
            String propVal = JCap.prop.getProperty(propName);
            if (propVal != null) {
                try {
                    int i = Integer.parseInt(propVal);
                    // A stored index is used only if it parses and is below the item count;
                    // otherwise defaultIndex is selected.
                    if (i < aBox.getItemCount()) {
                        defaultIndex = i;
                    }
                } catch (NumberFormatException ex) {}
            }
        }
        aBox.setSelectedIndex(defaultIndex);
    }

    public static int getSelected(AbstractButton cb) {
        if (cb != null) {
            // Encodes selection as 1 or 0, with -1 for a null button, for storage in properties.
            return (cb.isSelected()) ? 1 :
                0;
        }
        return -1;
    }

    public static Point getLocation(JFrame caller, String propNameX,
                                    String propNameY) {
        try {
            // A missing property also lands in the catch, because Integer.parseInt(null) throws
            // NumberFormatException.
            int x =
                Integer.parseInt(JCap.prop.getProperty(propNameX));
            int y =
                Integer.parseInt(JCap.prop.getProperty(propNameY));
            return new Point(x, y);
        } catch (NumberFormatException ex) {
            // Falls back to an offset from the caller's bounds: a caller at (100, 50) sized
            // 1000x500 gives (300, 60).
            return new Point(caller.getBounds().x +
                             caller.getBounds().width / 5,
                             caller.getBounds().y +
                             caller.getBounds().height / 50);
        }
    }

    public static boolean isThmFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        String filename = file.getName();
        // Exact lower- or upper-case suffix only.
        if (!filename.endsWith("." + THM_FILE_EXT.toLowerCase()) &&
            !filename.endsWith("." + THM_FILE_EXT.toUpperCase())) {
            return false;
        }
        return true;
    }

    public static boolean isMetaFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        String filename = file.getAbsolutePath();
        // Every other suffix listed also ends in ".txt", so this test is true for any
        // non-directory path ending in ".txt".
        if (filename.endsWith(CAPTION_EXT) ||
            filename.endsWith(DESCRIPTION_EXT) ||
            filename.endsWith(KEYWORDS_EXT) ||
            filename.endsWith(MAPINFO_EXT)) {
            return true;
        }

        return false;
    }

    public static boolean isMapFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }

        // Only the name is compared, so a map file is recognised in any folder.
        if (isMapFileName(file.getName())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMapFileName(String fileName) {
        // File.equals follows the platform's case rules, so "_MAP.JPG" matches on Windows but not
        // on Unix-like systems.
        return map_file.equals(new File(fileName));
    }

    public static String getMapFileName() {
        return map_filename;
    }

    /**
     * Changes which file isMapFile, getMetaFile and MAPFILEFILTER treat as the folder map; both
     * fields are reassigned together.
     */
    public static void setMapFileName(String fileName) {
        map_filename = fileName;
        map_file = new File(map_filename);
    }

    public static String getSelectedButton(ButtonGroup bg) {
        // Returns the action command of the first selected button in enumeration order, or "" when
        // none is selected.
        for (Enumeration buttons = bg.getElements(); buttons.hasMoreElements(); ) {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            if (button.isSelected()) {
                return button.getActionCommand();
            }
        }
        return "";
    }

    public static void setButtonGroupEnabled(ButtonGroup bg, boolean aBoolean) {
        for (Enumeration buttons = bg.getElements(); buttons.hasMoreElements(); ) {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            button.setEnabled(aBoolean);
        }
    }

    public static int getRGB(String propName) {
        int result = 0;
        // A missing property reads as "0", and an unparsable value also yields 0.
        String value = JCap.prop.getProperty(propName, "0");
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
        }
        return result;
    }

    /**
     * Tests if homonymous pictures or homonymous pictures and folders
     * exists in the passed File array.
     *
     * @param images array of Files to test
     * @return a StringBuffer showing the conflicting file names.
     * If there are no file name conflicts, StringBuffer's length is zero.
     */
    public static StringBuffer testHomonymousFiles(File[] images) {
        StringBuffer result = new StringBuffer();
        if ((images == null) || (images.length == 0)) {
            return result;
        }
        // diffNames holds every label seen; sameNames makes sure each clashing label is reported
        // only once.
        HashSet diffNames = new HashSet();
        HashSet sameNames = new HashSet();
        String fileName;
        for (int i = 0, l = images.length; i < l; i++) {
            if (images[i].isDirectory()) {
                fileName = images[i].getName();
            } else {
                // Files are compared by label, so pic.jpg, pic.png and a folder named pic all
                // clash on "pic". Three such entries produce a single "pic" line.
                fileName = Util.getFilenameLabel(images[i].getName());
            }
            if (!diffNames.add(fileName)) {
                if (sameNames.add(fileName)) {
                    result.append(fileName).append(System.getProperty("line.separator"));
                }
            }
        }
        return result;
    }

    /**
     * Copies source entries first, then toAdd. An empty or null toAdd returns the source array
     * itself, not a copy, and a null source returns toAdd itself.
     */
    public static File[] addFileArray(File[] source, File[] toAdd) {
        if ((toAdd == null) || (toAdd.length == 0)) {
            return source;
        }
        // With a null source, toAdd is returned without copying.
        File[] result = toAdd;
        if (source != null) {
            result = new File[source.length + toAdd.length];
            for (int i = 0; i < source.length; i++) {
                result[i] = source[i];
            }
            for (int i = 0; i < toAdd.length; i++) {
                result[(source.length + i)] = toAdd[i];
            }
        }
        return result;
    }

    /**
     * Copies src file to dst file.
     * If the dst file does not exist, it is created.
     * The lastModified date of the source file is preserved
     *
     * @param src the source file
     * @param dst the destination file
     */
    public static boolean copyFile(File src, File dst) {
        boolean result = false;

        // Missing or unreadable sources, and null arguments, return false without any dialog.
        if (src == null || dst == null || !src.exists() || !src.canRead()) {
            return result;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        long lastModified = src.lastModified();
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dst));
            // A 64 KiB buffer is used; read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[65536];
            int bytesRead = in.read(buffer);
            while (bytesRead != -1) {
                out.write(buffer, 0, bytesRead);
                bytesRead = in.read(buffer);
            }
            // write pending data first, so closing the stream does not change the date again
            out.flush();
            // The result of setLastModified is not checked, so true only means the bytes were
            // written and flushed.
            dst.setLastModified(lastModified);
            result = true;
        }
        catch (FileNotFoundException ex) {}
        catch (IOException ex1) {}
        finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // be closed.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException ex2) {}
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException ex3) {}
        }
        return result;
    }
}
