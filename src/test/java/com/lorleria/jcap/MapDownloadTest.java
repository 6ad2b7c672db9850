/*
 * Tests the program's download-map job end to end against a map server process started from
 * stubs/mapserver on port 80. Each setUp points user.home at a fresh temporary directory, builds a
 * "trip" folder of three photos with position files, and launches JCap on that folder. The tests
 * drive its Swing windows on the event thread and poll from the test thread until the work ends.
 * The tests then check the files written beside the photos and the server's pages. tearDown
 * disposes every window, stops the server, restores user.home and deletes the temporary tree.
 */
package com.lorleria.jcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The download map job against the map service's stand-in (stubs/mapserver), which each test
 * starts on port 80; the JVM runs with -Djdk.net.hosts.file=stubs/hosts.
 */
public class MapDownloadTest {
    /**
     * A POST of the form chooses a map for a session id, and a GET with sid and u=1 lists the
     * markers uploaded for it.
     */
    private static final String PAGE = "http://maps-home.example/GoogleMaps/index.php";
    // chosen map: centre lon/lat, zoom, width, height
    private static final double LON = 10.0, LAT = 45.0;
    /**
     * At zoom 13 the whole world is 256 << 13 = 2,097,152 pixels wide, the scale used by worldX,
     * worldY and the distance check.
     */
    private static final int Z = 13, W = 2000, H = 1500;
    // photos a and b lie on that map, c far east of it
    private static final double[][] PHOTOS = {{10.01, 45.005}, {9.985, 44.996}, {11.0, 45.0}};

    /**
     * Started in setUp and destroyed in tearDown, so each test gets a fresh server.
     */
    private Process server;
    private File folder;
    /**
     * Captured when the instance is built, before setUp replaces the property, so tearDown can put
     * the real value back.
     */
    private String userHome = System.getProperty("user.home");

    @Before
    public void setUp() throws Exception {
        // without it the host names would be looked up on the network
        assertNotNull("run with -Djdk.net.hosts.file=stubs/hosts", System.getProperty("jdk.net.hosts.file"));
        // Runs the server's source file with this JVM's own launcher; merging stderr lets the
        // start loop collect error output too.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/mapserver/MapServer.java")
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String output = "";
        // Reads until a line says "listening"; readLine returns null if the process exits first,
        // and the assertion then shows everything it printed.
        for (String line = ""; !line.contains("listening"); output += line + "\n") {
            line = out.readLine();
            assertNotNull("the map service stand-in did not start on port 80:\n" + output, line);
        }
        // Anything the program resolves against user.home lands in this directory, which tearDown
        // deletes.
        File home = Files.createTempDirectory("jcap").toFile();
        System.setProperty("user.home", home.getPath());
        folder = new File(home, "trip");
        folder.mkdir();
        for (int i = 0; i < PHOTOS.length; i++) {
            // Photos are named a, b and c after their index.
            String name = (char) ('a' + i) + "";
            // The image content is never checked; only the side file with its position matters.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, name + ".jpg"));
            Properties info = new Properties();
            // The side file holds only lon and lat; X and Y appear only once a download places the
            // photo on the map.
            info.setProperty("lon", Longitude.getInstance(PHOTOS[i][0]).getDDDMMSSc());
            info.setProperty("lat", Latitude.getInstance(PHOTOS[i][1]).getDDMMSSc());
            store(info, new File(folder, name + "_mapInfo.txt"));
        }
        // The windows open asynchronously; mainWindow and Window.getWindows find them later.
        JCap.main(new String[] {folder.getPath()});
    }

    @After
    public void tearDown() throws Exception {
        // Disposed frames stop being displayable, so the next test's mainWindow cannot pick up
        // this test's JCap.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) windows[i].dispose();
            }
        });
        // waitFor makes sure port 80 is free before the next setUp starts another server.
        server.destroy();
        server.waitFor();
        System.setProperty("user.home", userHome);
        // Reverse order puts deeper paths first, so files go before the directories holding them.
        Files.walk(folder.getParentFile().toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    @Test
    public void chosenMapIsDownloadedAndPhotosGetXY() throws Exception {
        // The choice is tied to the running program's session id, which the download then sends.
        String form = "sid=" + URLEncoder.encode(JCap.getJCapSessionId(), "UTF-8")
            + "&lon=" + LON + "&lat=" + LAT + "&z=" + Z + "&t=0&w=" + W + "&h=" + H;
        assertTrue(request(PAGE, form).contains("Map saved"));
        PositionMap pm = downloadThroughPanel();

        BufferedImage map = ImageIO.read(new File(folder, "_map.jpg"));
        assertEquals(W, map.getWidth());
        assertEquals(H, map.getHeight());
        // Checks all 3,000,000 pixels; a black pixel sums to 0 and fails, and any channel sum
        // above 150 passes.
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                int rgb = map.getRGB(x, y);
                // a tile missing at the save leaves black
                assertTrue("tile missing at " + x + "/" + y, (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) > 150);
            }
        }
        // The map's info is written in the folder's parent, named after the folder.
        Properties folderInfo = load(new File(folder.getParentFile(), "trip_mapInfo.txt"));
        assertEquals(LAT, Latitude.getInstance(folderInfo.getProperty("cLat")).getDecWithSign(), 1e-4);
        assertEquals(LON, Longitude.getInstance(folderInfo.getProperty("cLon")).getDecWithSign(), 1e-4);
        // nautical miles per pixel at the centre of a Mercator map
        double dst = 21600 * Math.cos(Math.toRadians(LAT)) / (256 << Z);
        assertEquals(dst, Double.parseDouble(folderInfo.getProperty("dst")), dst / 100);

        // Only a and b lie on the map.
        for (int i = 0; i < 2; i++) {
            Properties info = load(new File(folder, (char) ('a' + i) + "_mapInfo.txt"));
            // For a, 0.01° east is 0.01 × 2,097,152 / 360 ≈ 58.25 pixels, so X is expected within
            // 2 of 1058.
            assertEquals(W / 2 + worldX(PHOTOS[i][0]) - worldX(LON), Integer.parseInt(info.getProperty("X")), 2);
            // World y grows southward, so a (north of centre) expects Y below 750 and b (south)
            // above it.
            assertEquals(H / 2 + worldY(PHOTOS[i][1]) - worldY(LAT), Integer.parseInt(info.getProperty("Y")), 2);
            assertNotNull(pm.currentPoints[i]);
        }
        // c lies 1° east, about 5825 pixels, far beyond the 1000-pixel half width, so it gets no
        // X.
        assertNull(load(new File(folder, "c_mapInfo.txt")).getProperty("X"));
        assertEquals(W, pm.getMapImageWidth());
    }

    @Test
    public void sidWithoutChoiceEndsInServiceError() throws Exception {
        // Nothing was posted for this session, so the server has no map to hand over.
        downloadThroughPanel();
        JDialog dialog = null;
        // Polls for up to 100 × 100 ms, about 10 seconds, for a visible dialog with that title.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j] instanceof JDialog && windows[j].isVisible() && "Errors occurred".equals(((JDialog) windows[j]).getTitle())) {
                    dialog = (JDialog) windows[j];
                }
            }
        }
        assertNotNull("no error reported", dialog);
        String message = ((JOptionPane) find(dialog, JOptionPane.class, null)).getMessage().toString();
        assertTrue(message, message.contains("No map has been saved for this session"));
        // A failed download must leave neither the map image nor the folder's info file.
        assertFalse(new File(folder, "_map.jpg").exists());
        assertFalse(new File(folder.getParentFile(), "trip_mapInfo.txt").exists());
    }

    @Test
    public void markersUploadIsHeldByTheService() throws Exception {
        // A one-element array carries the uploader out of the event-thread runnable.
        final MarkersUploader[] uploader = new MarkersUploader[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // as MapDownloadPanel uploads them before it opens the homepage
                uploader[0] = new MarkersUploader(new MapDownloadPanel(mainWindow().positionMap));
            }
        });
        // Waits for up to 300 × 100 ms, about 30 seconds, while the upload runs.
        for (int i = 0; i < 300 && uploader[0].isWorking(); i++) Thread.sleep(100);
        assertTrue(uploader[0].hasMarkers());
        assertFalse(uploader[0].isErrors());
        String page = request(PAGE + "?sid=" + JCap.getJCapSessionId() + "&u=1", null);
        for (int i = 0; i < PHOTOS.length; i++) {
            boolean listed = false;
            // Each pair of adjacent cells is read as latitude then longitude, and a photo counts
            // as listed if any row matches it within 1e-6. All three photos are expected, c
            // included, since the upload is not limited to the map.
            for (Matcher m = Pattern.compile("<td>([^<]*)</td><td>([^<]*)</td>").matcher(page); m.find(); ) {
                listed |= Math.abs(Double.parseDouble(m.group(1)) - PHOTOS[i][1]) < 1e-6 && Math.abs(Double.parseDouble(m.group(2)) - PHOTOS[i][0]) < 1e-6;
            }
            assertTrue(page, listed);
        }
    }

    /**
     * Opens the position map from the main window, its "Download map..." and clicks "Download
     * map"; returns the position map once the download button is enabled again.
     */
    private PositionMap downloadThroughPanel() throws Exception {
        final JCap jcap = mainWindow();
        // A one-element array hands the button found on the event thread back to the test thread.
        final AbstractButton[] download = new AbstractButton[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((AbstractButton) find(jcap, AbstractButton.class, "Position map")).doClick();
                ((JMenuItem) find(jcap.positionMap.getJMenuBar().getMenu(0), JMenuItem.class, "Download map...")).doClick();
                // If several download panels are visible, the last one in the window list is used.
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i] instanceof MapDownloadPanel && windows[i].isVisible()) {
                        download[0] = (AbstractButton) find((Container) windows[i], AbstractButton.class, "Download map");
                    }
                }
                download[0].doClick();
            }
        });
        // Polls from the test thread, after invokeAndWait has returned, for up to about 30
        // seconds.
        for (int i = 0; i < 300 && !download[0].isEnabled(); i++) Thread.sleep(100);
        assertTrue("download did not end", download[0].isEnabled());
        return jcap.positionMap;
    }

    private static JCap mainWindow() {
        Frame[] frames = Frame.getFrames();
        // Scans from the end and takes the first displayable JCap; frames disposed by earlier
        // tests are skipped.
        for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i] instanceof JCap && frames[i].isDisplayable()) return (JCap) frames[i];
        }
        fail("no main window");
        // fail throws, so this return is never reached; it only satisfies the return type.
        return null;
    }

    /** The first component of the type (with the text, for buttons and menu items) under c. */
    private static Component find(Container c, Class type, String text) {
        // A JMenu keeps its items in its popup, which getMenuComponents returns and getComponents
        // does not.
        Component[] children = (c instanceof javax.swing.JMenu) ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < children.length; i++) {
            // Checks a child before descending into it; a non-null text casts to AbstractButton,
            // so text is only for button types.
            if (type.isInstance(children[i]) && (text == null || text.equals(((AbstractButton) children[i]).getText()))) return children[i];
            if (children[i] instanceof Container) {
                Component found = find((Container) children[i], type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static double worldX(double lon) {
        // Maps longitude linearly onto the world width; for example 10° gives 190 / 360 ×
        // 2,097,152 ≈ 1,106,830.
        return (lon + 180) / 360 * (256 << Z);
    }

    private static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        // Mercator y is 0 at the top; latitude 0 gives s = 0, the log term vanishes, and the
        // result is half the world, 1,048,576.
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (256 << Z);
    }

    /** GET, or POST of the form data when given. */
    private static String request(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Setting doOutput makes HttpURLConnection send a POST instead of its default GET.
        if (form != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // For an error status, getInputStream throws an IOException, so a failing request ends the
        // test with an exception.
        InputStream in = c.getInputStream();
        String result = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return result;
    }

    private static Properties load(File file) throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(file);
        p.load(in);
        in.close();
        return p;
    }

    private static void store(Properties p, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        p.store(out, null);
        out.close();
    }
}
