/*
 * Drives a running JCap's position map window through its Swing buttons, menus and mouse events,
 * then checks the mapInfo, calibration and route files it writes and the components it shows.
 * start builds a temporary folder, launches the program on it on the event thread and opens the
 * map once; all tests then share that one window. reset rewrites the same files before every test,
 * so tests share the window but not each other's data. Most helpers run their UI action through
 * invokeAndWait, which lets each step finish before the next assertion reads files or component
 * state. A window listener answers option dialogs with the shared answer value, so jobs that ask
 * questions run on without a user.
 */
package com.lorleria.jcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the position map, opened with the main window's "Position map" button on
 * a folder with a 400x300 map and photos a (point with area), b (point) and c (none). Every
 * JOptionPane the jobs show is answered at once with {@link #answer} (0: Yes/OK).
 */
public class PositionMapJobsTest {

    /**
     * Tolerance in decimal degrees for coordinates read back from mapInfo and calibration files.
     */
    private static final double EPS = 1e-5;
    /**
     * The photo folder. The calibration file trip_mapInfo.txt and the route file trip_xyRoute.txt
     * live one level up, named after this folder.
     */
    private static File trip;
    private static JCap jcap;
    private static PositionMap pm;
    /**
     * Value handed to every answered JOptionPane. In the standard option constants 0 is YES/OK and
     * 1 is NO; a test that changes it sets it back, and reset returns it to 0 as well.
     */
    private static int answer = 0;
    /**
     * Program properties as they stood right after startup; reset copies them back so options set
     * by one test do not leak into the next.
     */
    private static Properties startProp;
    /**
     * Setting a value on the pane makes the dialog that JOptionPane created close, and the blocked
     * show...Dialog call returns that value. Only dialogs whose content pane starts with a
     * JOptionPane are touched, so the option, info and help windows stay open.
     */
    private static final AWTEventListener ANSWERER = new AWTEventListener() {
        public void eventDispatched(AWTEvent e) {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog
                    && ((JDialog) e.getSource()).getContentPane().getComponent(0) instanceof JOptionPane) {
                ((JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0)).setValue(Integer.valueOf(answer));
            }
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // The home folder is temporary, and user.home is pointed at it further down before
        // JCap.main runs, so the program starts with the home and properties of this run.
        File home = Files.createTempDirectory("pmhome").toFile();
        trip = new File(home, "photos/trip");
        trip.mkdirs();
        // A 400x300 map gives known pixels for placing points; its center 200/150 is the reference
        // pixel that calibrate writes.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(trip, "_map.jpg"));
        for (String n : new String[] {"a", "b", "c"}) {
            // Photos are 120 px wide, the width the tooltip test checks the thumbnail tooltip
            // against.
            ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "jpg", new File(trip, n + ".jpg"));
        }
        System.setProperty("user.home", home.getAbsolutePath());
        Toolkit.getDefaultToolkit().addAWTEventListener(ANSWERER, AWTEvent.WINDOW_EVENT_MASK);
        // main gives nothing back, so the JCap frame is looked up among all frames once it has run
        // on the event thread.
        edt(() -> JCap.main(new String[] {trip.getAbsolutePath()}));
        Frame[] frames = Frame.getFrames();
        // Scans from the newest frame backward and stops at the first JCap it meets.
        for (int i = frames.length - 1; jcap == null; i--) {
            jcap = (frames[i] instanceof JCap) ? (JCap) frames[i] : null;
        }
        pm = jcap.positionMap;
        // Snapshot taken before the map opens, so reset can restore it.
        startProp = (Properties) JCap.prop.clone();
        // The map window is opened once here and stays open; the help test closes it and then
        // opens it again the same way.
        edt(() -> ((AbstractButton) find(jcap.getContentPane(), "Position map")).doClick());
    }

    @AfterClass
    public static void stop() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(ANSWERER);
    }

    /** Each test starts at entry a with a and b placed, nothing calibrated and default options. */
    @Before
    public void reset() throws Exception {
        answer = 0;
        JCap.prop.clear();
        JCap.prop.putAll(startProp);
        JCap.prop.setProperty("PosMapAskSave", "0");
        JCap.prop.setProperty("PosMapAskDelete", "0");
        JCap.prop.setProperty("PosMapShowDistInfo", "0");
        // PosMapSave is 0 while the first entry is shown, so leaving the entry the previous test
        // ended on does not save its cursor point over the files written below. It is switched on
        // afterwards, as the save test expects.
        JCap.prop.setProperty("PosMapSave", "0");
        // Entry a gets a point plus an area corner, b only a point, and c no file at all.
        write("a_mapInfo.txt", "X=100\nY=80\nX2=140\nY2=120\n");
        write("b_mapInfo.txt", "X=300\nY=200\n");
        new File(trip, "c_mapInfo.txt").delete();
        // Removing the calibration and route files one folder up leaves the map uncalibrated and
        // without a route.
        new File(trip.getParentFile(), "trip_mapInfo.txt").delete();
        new File(trip.getParentFile(), "trip_xyRoute.txt").delete();
        // Undoes the map file chosen by the options test.
        Util.setMapFileName("_map.jpg");
        edt(() -> jcap.showFirstImage());
        JCap.prop.setProperty("PosMapSave", "1");
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Depth-first search in component order for the first button whose text matches exactly. Menu
     * items are found too, as JMenuItem is a button. Returns null when nothing matches.
     */
    static Component find(Container c, String text) {
        for (Component k : c.getComponents()) {
            Component f = (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) ? k
                : (k instanceof Container) ? find((Container) k, text) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Looks only at the direct items of each menu in the map's menu bar, not inside submenus. The
     * item must be enabled, and a missing item fails the test.
     */
    static void menu(String text) throws Exception {
        JMenuBar bar = pm.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (Component c : bar.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
                    assertTrue(text, c.isEnabled());
                    edt(() -> ((JMenuItem) c).doClick());
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Mouse event on c at x/y: MOUSE_PRESSED with popup opens the context menu. */
    static void mouse(Component c, int id, int x, int y, int modifiers, boolean popup) throws Exception {
        // dispatchEvent hands the event to c's listeners at once on the event thread, with click
        // count 1 and button 1; x and y are in c's own coordinates.
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, popup, MouseEvent.BUTTON1)));
    }

    static void click(int x, int y, int modifiers) throws Exception {
        // A press followed by a release at the same spot, with no drag in between; modifiers such
        // as Shift reach both events.
        mouse(pm.layeredPane, MouseEvent.MOUSE_PRESSED, x, y, modifiers, false);
        mouse(pm.layeredPane, MouseEvent.MOUSE_RELEASED, x, y, modifiers, false);
    }

    static void contextMenu(int x, int y, String item) throws Exception {
        mouse(pm.layeredPane, MouseEvent.MOUSE_PRESSED, x, y, 0, true);
        // The popup is read from the menu selection path, whose first element is the popup menu
        // that the press opened.
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        JMenuItem menuItem = (JMenuItem) find(popup, item);
        assertTrue(item, menuItem.isEnabled());
        edt(() -> {
            // Clearing the selection path closes the popup before the item's action runs.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            menuItem.doClick();
        });
    }

    static void write(String name, String text) throws IOException {
        // The name is relative to the photo folder, so "../" writes next to it.
        FileWriter w = new FileWriter(new File(trip, name));
        w.write(text);
        w.close();
    }

    /**
     * A missing file gives empty Properties, so every key then reads as null instead of failing.
     */
    static Properties read(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(trip, name);
        if (f.exists()) {
            FileInputStream in = new FileInputStream(f);
            p.load(in);
            in.close();
        }
        return p;
    }

    static void calibrate(String cLat, String cLon, double dst, String mdl) throws Exception {
        // Reference pixel 200/150 is the map center. dst is in nautical miles per pixel, as the
        // calibration test shows, so 0.05 means 20 px for one nautical mile.
        write("../trip_mapInfo.txt", "cLat=" + cLat + "\ncLon=" + cLon + "\ncX=200\ncY=150\ndst=" + dst + "\nmdl=" + mdl + "\n");
        // The map rereads the calibration file here; the assertion fails if it was not taken.
        edt(() -> pm.updateImage());
        assertTrue(pm.isMapCalibrated());
    }

    static double lat(Properties p, String key) {
        // Decimal degrees, negative in the south (or, for lon, the west).
        return Latitude.getInstance(p.getProperty(key)).getDecWithSign();
    }

    static double lon(Properties p, String key) {
        return Longitude.getInstance(p.getProperty(key)).getDecWithSign();
    }

    /**
     * Joins two values as "x/y". A missing key prints as null, which tests use to check that
     * coordinates were removed.
     */
    static String xy(Properties p, String x, String y) {
        return p.getProperty(x) + "/" + p.getProperty(y);
    }

    @Test
    public void showsTheMapWithPointsThumbnailsCrossHairAndJumpsToAClickedPoint() throws Exception {
        assertEquals(400, pm.getMapImageWidth());
        assertEquals(300, pm.getMapImageHeight());
        // Two points (a and b; c has no file) and one area, because only a has a second corner.
        assertEquals(2, pm.pointsPane.getComponentCount());
        assertEquals(1, pm.areasPane.getComponentCount());
        assertEquals(300, pm.currentPoints[1].getLocationX());
        // b's tooltip is an image tooltip at least as wide as its 120 px photo.
        JToolTip tip = pm.currentPoints[1].createToolTip();
        assertTrue(tip instanceof ImageToolTip);
        assertTrue(tip.getPreferredSize().width >= 120);
        // The first two layered components follow the mouse: the first one in x and the second one
        // in y.
        mouse(pm.layeredPane, MouseEvent.MOUSE_MOVED, 250, 60, 0, false);
        assertEquals(250, pm.layeredPane.getComponent(0).getX());
        assertEquals(60, pm.layeredPane.getComponent(1).getY());
        // Releasing on b's point shows entry b and moves the cursor point to b's x of 300.
        mouse(pm.currentPoints[1], MouseEvent.MOUSE_RELEASED, 5, 5, 0, false);
        assertEquals(1, JCap.imageIndex);
        assertEquals(300, pm.cursorPoint.getLocationX());
    }

    @Test
    public void placesPointAreaLineAndAngleThenSavesOrDeletes() throws Exception {
        // Entry c has no position yet, so everything placed below is new.
        edt(() -> jcap.getImage(2));
        click(150, 100, 0);
        // A Shift-click sets the area corner X2/Y2.
        click(180, 140, InputEvent.SHIFT_DOWN_MASK);
        contextMenu(200, 60, "set line of view");
        contextMenu(220, 130, "set angle of view");
        // Position 10/10 only opens the menu; the save writes the points set above.
        contextMenu(10, 10, "save current position");
        Properties p = read("c_mapInfo.txt");
        // The click, the Shift-click, the line-of-view and the angle-of-view points in that order,
        // as X/Y, X2/Y2, XV/YV and XV2/YV2.
        assertEquals("150/100 180/140 200/60 220/130", xy(p, "X", "Y") + " " + xy(p, "X2", "Y2") + " " + xy(p, "XV", "YV") + " " + xy(p, "XV2", "YV2"));
        contextMenu(10, 10, "delete current position");
        // Deleting removes both the file and c's point from the map.
        assertFalse(new File(trip, "c_mapInfo.txt").exists());
        assertNull(pm.currentPoints[2]);
        // leaving the entry saves the new cursor point, and with "delete" chosen deletes it
        click(50, 250, 0);
        // Leaving c for b writes the newly clicked point only; the area corner went with the
        // delete, so X2/Y2 are absent.
        edt(() -> jcap.getPreviousImage(false));
        p = read("c_mapInfo.txt");
        assertEquals("50/250 null/null", xy(p, "X", "Y") + " " + xy(p, "X2", "Y2"));
        // With saving off and deleting on, leaving b for c removes b's file.
        JCap.prop.setProperty("PosMapSave", "0");
        JCap.prop.setProperty("PosMapDelete", "1");
        edt(() -> jcap.getNextImage(false));
        assertFalse(new File(trip, "b_mapInfo.txt").exists());
    }

    @Test
    public void optionsAreStoredAndApplied() throws Exception {
        // A second map of 200x100 lets the width show which map is shown.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(trip, "_karte.jpg"));
        try {
            menu("Options");
            OptionPanel options = null;
            // The options window is found among the open windows, because menu gives nothing back;
            // the last showing OptionPanel wins.
            for (Window w : Window.getWindows()) {
                options = (w instanceof OptionPanel && w.isShowing()) ? (OptionPanel) w : options;
            }
            OptionPanel o = options;
            edt(() -> {
                // Toggling the current-images box turns PosMapShowAll to 0.
                o.chkCurrentImages.doClick();
                o.textMapFile.setText("_karte.jpg");
                ((AbstractButton) find(o.getContentPane(), "Apply and save settings")).doClick();
            });
            assertEquals("0", JCap.prop.getProperty("PosMapShowAll"));
            assertEquals("_karte.jpg", JCap.prop.getProperty("PosMapFile"));
            // untouched, the reference point stays shown as the map shows it by default
            assertEquals("1", JCap.prop.getProperty("PosMapShowRef"));
            // With PosMapShowAll at 0 the points pane is hidden.
            assertFalse(pm.pointsPane.isVisible());
            assertEquals(200, pm.getMapImageWidth());
            // The folder now holds five JPEGs. With _karte.jpg as the map, the entry list holds
            // the other four, _map.jpg among them.
            assertEquals(4, JCap.images.length);
            // Applying the settings also closes the window.
            assertFalse(o.isShowing());
        } finally {
            // Deleted even when an assertion fails; reset sets the map name back.
            new File(trip, "_karte.jpg").delete();
        }
    }

    @Test
    public void calibratesReferencePointDistanceAndEarthModel() throws Exception {
        // The cursor point on the center becomes the reference pixel, which is saved as cX/cY
        // 200/150.
        click(200, 150, 0);
        answer = 1; // no distance right away
        // The panels are built directly rather than through menus, and their Save buttons are
        // clicked on the event thread.
        LonLatPanel lonLat = new LonLatPanel(pm);
        // "3330" with S gives 33°30' south, -33.5; "07030" with W gives -70.5.
        lonLat.latField.setText("3330");
        lonLat.rbS.setSelected(true);
        lonLat.lonField.setText("07030");
        lonLat.rbW.setSelected(true);
        edt(() -> ((AbstractButton) find(lonLat.getContentPane(), "Save")).doClick());
        answer = 0;
        // the click in distance mode that opens the DistPanel sets lastX/lastY: 100 px east
        pm.lastX = 300;
        pm.lastY = 150;
        DistPanel dist = new DistPanel(pm);
        // Ten units of index 1 over 100 px is saved as 10 / 1.852 / 100 ≈ 0.054 nautical miles per
        // pixel, so index 1 is kilometers.
        dist.distField.setText("10");
        dist.unitList.setSelectedIndex(1);
        edt(() -> ((AbstractButton) find(dist.getContentPane(), "Save")).doClick());
        // earthModel1 is saved as mdl1.
        ModelPanel model = new ModelPanel(pm);
        model.earthModel1.setSelected(true);
        edt(() -> ((AbstractButton) find(model.getContentPane(), "Save")).doClick());
        Properties p = read("../trip_mapInfo.txt");
        assertEquals(-33.5, lat(p, "cLat"), EPS);
        assertEquals(-70.5, lon(p, "cLon"), EPS);
        assertEquals("200/150", xy(p, "cX", "cY"));
        assertEquals(10 / 1.852 / 100, Double.parseDouble(p.getProperty("dst")), 1e-9);
        assertEquals("mdl1", p.getProperty("mdl"));
        // After the file is reread, the map counts as calibrated.
        edt(() -> pm.updateImage());
        assertTrue(pm.isMapCalibrated());
    }

    @Test
    public void convertsXYToLonLatAndBackDroppingPointsOffTheMap() throws Exception {
        // Reference N47 E008 at 200/150 with 20 px per nautical mile. The expected values show
        // that mdl1 counts one nautical mile as one minute in both directions.
        calibrate("N47", "E008", 0.05, "mdl1");
        menu("Convert x/y to lon/lat");
        // a at 100/80 lies 70 px above and 100 px left of center, which is 3.5 NM north and 5 NM
        // west. Its corner 140/120 is 30 px up and 60 px left: +1.5' and -3'.
        Properties a = read("a_mapInfo.txt");
        assertEquals(47 + 3.5 / 60, lat(a, "lat"), EPS);
        assertEquals(8 - 5.0 / 60, lon(a, "lon"), EPS);
        assertEquals(47 + 1.5 / 60, lat(a, "lat2"), EPS);
        assertEquals(8 - 3.0 / 60, lon(a, "lon2"), EPS);
        // b at N50 lies 3°, or 180 NM or 3600 px, north of center, far off the 300 px map. c lies
        // 1' north and 3' east of the reference.
        write("b_mapInfo.txt", "lat=N50\nlon=E008\nX=300\nY=200\n");
        write("c_mapInfo.txt", "lat=N4701\nlon=E00803\n");
        // Converting back restores a exactly. c lands 20 px up and 60 px right, at 260/130. b is
        // off the map, so its X/Y are removed while lat stays, and its point leaves the map.
        menu("Convert lon/lat to x/y");
        a = read("a_mapInfo.txt");
        assertEquals("100/80 140/120", xy(a, "X", "Y") + " " + xy(a, "X2", "Y2"));
        assertEquals("260/130", xy(read("c_mapInfo.txt"), "X", "Y"));
        Properties b = read("b_mapInfo.txt");
        assertEquals("null/null N50", xy(b, "X", "Y") + " " + b.getProperty("lat"));
        assertNull(pm.currentPoints[1]);
        assertEquals(260, pm.currentPoints[2].getLocationX());
    }

    @Test
    public void conversionsAndGpsImportCloseTheMapInfoFiles() throws Exception {
        calibrate("N47", "E008", 0.05, "mdl1");
        // Counts only descriptors on mapInfo files, taken before the three jobs that read or write
        // them.
        int before = openMapInfoFiles();
        menu("Convert x/y to lon/lat");
        menu("Convert lon/lat to x/y");
        menu("Import GPS exif datas");
        assertEquals(before, openMapInfoFiles());
    }

    /** The descriptors this JVM holds on the folder's mapInfo files. */
    static int openMapInfoFiles() throws IOException {
        int count = 0;
        // On Linux, /proc/self/fd lists this process's open descriptors as links to what they
        // open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                count += Files.readSymbolicLink(fd.toPath()).toString().endsWith("_mapInfo.txt") ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return count;
    }

    /** The GPS tags as metadata-extractor reads them: an APP1 Exif segment with IFD0 pointing to a GPS IFD. */
    static void writeGpsJpeg(File f, String latRef, int[] lat, String lonRef, int[] lon) throws IOException {
        // 138 bytes: the 2-byte segment marker plus the 136 that the length field counts, the
        // field itself included.
        ByteBuffer b = ByteBuffer.allocate(138);
        b.put((byte) 0xFF).put((byte) 0xE1).putShort((short) 136).put("Exif\0\0".getBytes());
        // Offsets from here on count from the "MM" mark, which means big-endian, as ByteBuffer
        // writes by default. IFD0 at 8 holds one entry and ends at 26, where the four-entry GPS
        // IFD begins. That ends at 80, where the latitude values start; the longitude values start
        // at 104 and end at 128. Those 128 plus the 10 bytes before "MM" make the 138 allocated.
        b.put("MM".getBytes()).putShort((short) 42).putInt(8);
        b.putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        b.putShort((short) 4);
        // The hemisphere letter fills the 4-byte value field, padded with zeros.
        b.putShort((short) 1).putShort((short) 2).putInt(2).put((latRef + "\0\0\0").getBytes());
        // Three rationals take 24 bytes, too many for the value field, so the field holds their
        // offset instead.
        b.putShort((short) 2).putShort((short) 5).putInt(3).putInt(80);
        b.putShort((short) 3).putShort((short) 2).putInt(2).put((lonRef + "\0\0\0").getBytes());
        b.putShort((short) 4).putShort((short) 5).putInt(3).putInt(104).putInt(0);
        // Each value is a numerator/denominator pair, so {33,1,52,1,75,10} reads 33°, 52' and
        // 7.5".
        for (int i = 0; i < 6; i++) {
            b.putInt(lat[i]);
        }
        for (int i = 0; i < 6; i++) {
            b.putInt(lon[i]);
        }
        byte[] jpg = Files.readAllBytes(f.toPath());
        FileOutputStream out = new FileOutputStream(f);
        // The segment goes right after the 2-byte start-of-image marker, ahead of the rest of the
        // JPEG.
        out.write(jpg, 0, 2);
        out.write(b.array());
        out.write(jpg, 2, jpg.length - 2);
        out.close();
    }

    @Test
    public void importsGpsExifAsLonLat() throws Exception {
        // The plain bytes are kept so the photo can be restored after the import.
        File c = new File(trip, "c.jpg");
        byte[] plain = Files.readAllBytes(c.toPath());
        writeGpsJpeg(c, "S", new int[] {33, 1, 52, 1, 75, 10}, "W", new int[] {151, 1, 12, 1, 30, 1});
        // The existing key must survive the import.
        write("c_mapInfo.txt", "keep=1\n");
        try {
            menu("Import GPS exif datas");
        } finally {
            Files.write(c.toPath(), plain);
        }
        Properties p = read("c_mapInfo.txt");
        // 151/1, 12/1 and 30/1 give W151°12'30".
        assertEquals(-(33 + 52 / 60.0 + 7.5 / 3600), lat(p, "lat"), EPS);
        assertEquals(-(151 + 12 / 60.0 + 30 / 3600.0), lon(p, "lon"), EPS);
        assertEquals("1", p.getProperty("keep"));
        // a.jpg carries no GPS tags, so its file gets no lat.
        assertNull(read("a_mapInfo.txt").getProperty("lat"));
    }

    @Test
    public void backsUpAndRestoresTheMapInfoFiles() throws Exception {
        // Only a and b have mapInfo files, so the zip holds two entries.
        menu("Backup mapInfo files");
        ZipFile zip = new ZipFile(new File(trip, "mapInfo.zip"));
        assertNotNull(zip.getEntry("a_mapInfo.txt"));
        assertEquals(2, zip.size());
        zip.close();
        new File(trip, "a_mapInfo.txt").delete();
        // b is overwritten to show that restore replaces existing files and not only missing ones.
        write("b_mapInfo.txt", "X=1\nY=1\n");
        menu("Restore mapInfo files");
        assertEquals("100/80", xy(read("a_mapInfo.txt"), "X", "Y"));
        assertEquals("300/200", xy(read("b_mapInfo.txt"), "X", "Y"));
        // Restoring also reloads the map, so a's point is back at 100.
        assertEquals(100, pm.currentPoints[0].getLocationX());
        new File(trip, "mapInfo.zip").delete();
    }

    @Test
    public void restoresMapInfoFilesKeptInASubfolder() throws Exception {
        File old = new File(trip, "old");
        // One entry sits under old/, a folder that does not exist yet, so restore has to create
        // it.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(trip, "mapInfo.zip")));
        for (String name : new String[] {"old/c_mapInfo.txt", "c_mapInfo.txt"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write("X=50\nY=60\n".getBytes());
        }
        zip.close();
        try {
            menu("Restore mapInfo files");
            assertEquals("50/60", xy(read("old/c_mapInfo.txt"), "X", "Y"));
            assertEquals("50/60", xy(read("c_mapInfo.txt"), "X", "Y"));
        } finally {
            new File(old, "c_mapInfo.txt").delete();
            old.delete();
            new File(trip, "mapInfo.zip").delete();
        }
    }

    @Test
    public void marksSamePositionsShowsGpsInfoAndHelp() throws Exception {
        // b is moved onto a's 100/80, so both entries share one position.
        write("b_mapInfo.txt", "X=100\nY=80\n");
        calibrate("N47", "E008", 0.05, "mdl1");
        menu("Mark same positions");
        assertTrue(pm.currentPoints[1].getIcon().toString().endsWith("pointMulti.gif"));
        assertTrue(pm.currentPoints[0].getIcon().toString().endsWith("pointMulti.gif"));
        // a click on another entry's marked point shows that entry
        mouse(pm.currentPoints[1], MouseEvent.MOUSE_RELEASED, 5, 5, 0, false);
        assertEquals(1, JCap.imageIndex);
        menu("Show GPS info");
        // 260/90 is 60 px right of and above center, 3 NM each way at 0.05 NM/px, so E008°03' and
        // N47°03', which begin as checked.
        mouse(pm.layeredPane, MouseEvent.MOUSE_MOVED, 260, 90, 0, false);
        GPSInfoPanel info = null;
        for (Window w : Window.getWindows()) {
            info = (w instanceof GPSInfoPanel && w.isShowing()) ? (GPSInfoPanel) w : info;
        }
        assertEquals("260 90", info.labelX.getText() + " " + info.labelY.getText());
        assertTrue(info.labelLon.getText().startsWith("E008°0"));
        assertTrue(info.labelLat.getText().startsWith("N47°0"));
        menu("Help");
        boolean help = false;
        for (Window w : Window.getWindows()) {
            help |= w instanceof HelpPanel && w.isShowing();
        }
        assertTrue(help);
        // Closing and reopening through the main button leaves the map open for later tests, as
        // start left it.
        edt(() -> pm.closeWindow());
        edt(() -> ((AbstractButton) find(jcap.getContentPane(), "Position map")).doClick());
    }

    @Test
    public void drawsTheXYRouteAndSavesDraggedPoints() throws Exception {
        // Four points after a comment line; 500 20 lies beyond the 400 px width, so three remain.
        write("../trip_xyRoute.txt", "# route\n50 50\n100 200\n500 20\n350 250\n");
        JCap.prop.setProperty("PosMapShowXYRoute", "1");
        edt(() -> pm.updateImage());
        assertTrue(pm.routePane.isVisible());
        assertEquals(3, pm.xyRoute.numberOfPoints());
        assertTrue(pm.routePane.isAncestorOf(pm.xyRoute));
        // dragged 20 px right and down from the point's middle (5/5)
        mouse(pm.xyRoute.getRoutePoint(1), MouseEvent.MOUSE_RELEASED, 25, 25, 0, false);
        // The file ends with the remaining points: 100/200 moved by 20/20 to 120/220, with 500 20
        // gone.
        String ls = System.getProperty("line.separator");
        assertTrue(Util.readFile(new File(trip.getParentFile(), "trip_xyRoute.txt")).endsWith(ls + "50 50" + ls + "120 220" + ls + "350 250"));
        // dragged beyond the route's extent (350/250): its segments are drawn to it at once
        mouse(pm.xyRoute.getRoutePoint(1), MouseEvent.MOUSE_RELEASED, 275, 75, 0, false);
        // Pixel 370/270 lies halfway between the moved point at 390/290 and the last one at
        // 350/250, so it has the route color only if the pane draws beyond the route's former
        // extent.
        BufferedImage drawn = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        edt(() -> pm.routePane.paint(drawn.getGraphics()));
        // getRGB on an ARGB image includes the alpha byte, so full opacity is added to the
        // configured color.
        assertEquals(0xff000000 | Util.getRGB("PosMapColorXYRoute"), drawn.getRGB(370, 270));
        // dragged off the map: dropped
        mouse(pm.xyRoute.getRoutePoint(1), MouseEvent.MOUSE_RELEASED, 5, 500, 0, false);
        // The point, now at 390/785, is dropped, two remain and the file is saved without it.
        assertEquals(2, pm.xyRoute.numberOfPoints());
        assertTrue(Util.readFile(new File(trip.getParentFile(), "trip_xyRoute.txt")).endsWith(ls + "50 50" + ls + "350 250"));
    }

    @Test
    public void conversionFollowsHemispheresAndEarthModels() throws Exception {
        // south/west reference, spheric model: 5 NM east or west spans 5' / cos(latitude)
        calibrate("S3330", "W07030", 0.05, "mdl2");
        menu("Convert x/y to lon/lat");
        Properties a = read("a_mapInfo.txt");
        Properties b = read("b_mapInfo.txt");
        // a lies 70 px up, 3.5' north of S33°30', so less far south; b lies 50 px down, 2.5'
        // further south.
        double latA = -(33.5 - 3.5 / 60);
        double latB = -(33.5 + 2.5 / 60);
        assertEquals(latA, lat(a, "lat"), EPS);
        // 100 px is 5 NM, divided by the cosine of the point's own latitude; a lies west, b east.
        assertEquals(-70.5 - 5.0 / 60 / Math.cos(Math.toRadians(latA)), lon(a, "lon"), EPS);
        assertEquals(latB, lat(b, "lat"), EPS);
        assertEquals(-70.5 + 5.0 / 60 / Math.cos(Math.toRadians(latB)), lon(b, "lon"), EPS);
        menu("Convert lon/lat to x/y");
        // The round trip returns the exact pixels.
        assertEquals("100/80 140/120", xy(read("a_mapInfo.txt"), "X", "Y") + " " + xy(read("a_mapInfo.txt"), "X2", "Y2"));
        assertEquals("300/200", xy(read("b_mapInfo.txt"), "X", "Y"));
        // linear model, reference near the equator and the prime meridian: points cross both
        calibrate("N0030", "W00030", 1, "mdl1");
        menu("Convert x/y to lon/lat");
        a = read("a_mapInfo.txt");
        b = read("b_mapInfo.txt");
        assertEquals(0.5 + 70 / 60.0, lat(a, "lat"), EPS);
        assertEquals(-0.5 - 100 / 60.0, lon(a, "lon"), EPS);
        assertEquals(0.5 - 50 / 60.0, lat(b, "lat"), EPS);
        assertEquals(-0.5 + 100 / 60.0, lon(b, "lon"), EPS);
        menu("Convert lon/lat to x/y");
        // b comes back to 300/200 across both lines.
        assertEquals("300/200", xy(read("b_mapInfo.txt"), "X", "Y"));
    }
}
