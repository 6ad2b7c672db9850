/*
 * Runs JCap.main on a temporary photo folder holding a.jpg, b.jpg, sub/_map.jpg, a caption a.txt
 * and notes.doc, with a settings file written into the temporary home first. The tests call JCap's
 * methods directly and check the shared static state JCap.images, JCap.imageIndex and JCap.prop,
 * as well as the files written next to the photos. filterOff() clears every filter key the tests
 * set and rebuilds the list after each test, so each one starts on the full list. The settings
 * test opens a second window and then starts a fresh one on the photo folder for the tests that
 * follow.
 */
package com.lorleria.jcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window as JCap.main builds it, on a folder of two photos and a subfolder with a map.
 */
public class JCapTest {

    private static File home;
    private static File photos;
    private static JCap jcap;

    @BeforeClass
    public static void start() throws IOException {
        // Holds the settings file and the photo folder, so settings and metadata stay out of the
        // real home.
        home = Files.createTempDirectory("jcaphome").toFile();
        photos = new File(home, "photos");
        new File(photos, "sub").mkdirs();
        // One 40×30 image is written under all three names. sub/_map.jpg is what lists the
        // subfolder.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", new File(photos, "b.jpg"));
        ImageIO.write(img, "jpg", new File(photos, "a.jpg"));
        ImageIO.write(img, "jpg", new File(photos, "sub/_map.jpg"));
        write(new File(photos, "a.txt"), "caption of a");
        write(new File(photos, "notes.doc"), "not a photo");
        // Written before JCap starts, so main reads these keys.
        write(new File(home, "JCapPM.properties"), "PosMapAskSave=0\nPosMapAskDelete=0\n");
        // Set before startMain, so JCap finds the settings file above.
        System.setProperty("user.home", home.getAbsolutePath());
        jcap = startMain(photos.getAbsolutePath());
    }

    /**
     * With null, main gets no arguments, so JCap opens the folder it stored (checked in the
     * settings test). The frame taken is the last JCap found in Frame.getFrames().
     */
    private static JCap startMain(String folder) {
        JCap.main(folder == null ? new String[0] : new String[] {folder});
        Frame[] frames = Frame.getFrames();
        for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i] instanceof JCap) {
                return (JCap) frames[i];
            }
        }
        return null;
    }

    /**
     * FileWriter uses the platform default charset; the texts here are plain ASCII.
     */
    private static void write(File f, String text) throws IOException {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * Lists each entry as "parent/name", separated by spaces, so the map entry reads sub/_map.jpg
     * and order can be compared as one string.
     */
    private String names() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < JCap.images.length; i++) {
            sb.append(JCap.images[i].getParentFile().getName()).append('/').append(JCap.images[i].getName()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Index of the first entry with that file name, or -1.
     */
    private int indexOf(String name) {
        for (int i = 0; i < JCap.images.length; i++) {
            if (JCap.images[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the filter keys the tests set and rebuilds the list, so the next test sees all three
     * entries again.
     */
    @After
    public void filterOff() {
        JCap.btnFilter.setSelected(false);
        JCap.prop.remove("PosMapExists3");
        JCap.prop.remove("PosMapAbsent3");
        JCap.prop.remove("PosMapExists1");
        jcap.showFirstImage();
    }

    @Test
    public void listsSubfoldersThroughTheirMapAndSupportedFilesInOrder() {
        // The subfolder comes first through its map, then the photos by name. a.txt and notes.doc
        // are not listed.
        assertEquals("sub/_map.jpg photos/a.jpg photos/b.jpg", names());
        assertEquals(0, JCap.imageIndex);
        assertTrue(JCap.isCurrentFileIsMap());
        assertEquals(photos.getAbsolutePath(), jcap.getTextPath());
    }

    @Test
    public void filterKeepsEntriesThatHaveOrLackAFile() throws IOException {
        // With PosMapExists3 = 1, only a.jpg stays: it is the one photo with a caption a.txt.
        JCap.btnFilter.setSelected(true);
        JCap.prop.setProperty("PosMapExists3", "1");
        jcap.showFirstImage();
        assertEquals("photos/a.jpg", names());
        JCap.prop.setProperty("PosMapExists3", "0");
        // The reverse keeps the entries with no caption: the map and b.jpg.
        JCap.prop.setProperty("PosMapAbsent3", "1");
        jcap.showFirstImage();
        assertEquals("sub/_map.jpg photos/b.jpg", names());
        // exists and absent together ignore the criterion
        JCap.prop.setProperty("PosMapExists3", "1");
        jcap.showFirstImage();
        assertEquals(3, JCap.images.length);
        // in the album: listed in albumfiles.txt, a folder by its name
        write(new File(photos, "albumfiles.txt"), "sub\nb.jpg\n");
        JCap.prop.remove("PosMapExists3");
        JCap.prop.remove("PosMapAbsent3");
        JCap.prop.setProperty("PosMapExists1", "1");
        jcap.showFirstImage();
        assertEquals("sub/_map.jpg photos/b.jpg", names());
        new File(photos, "albumfiles.txt").delete();
    }

    @Test
    public void leavingAnEntrySavesItsDescriptionAndAnEmptyOneDeletesIt() {
        File description = new File(photos, "a_description.txt");
        // Leaving a.jpg writes what was typed to a_description.txt; coming back reads it again.
        jcap.getImage(indexOf("a.jpg"));
        jcap.textDescription.setText("seen from the bridge");
        jcap.getNextImage(false);
        assertEquals("b.jpg", JCap.images[JCap.imageIndex].getName());
        assertEquals("seen from the bridge", Util.readFile(description));
        jcap.getPreviousImage(false);
        assertEquals("seen from the bridge", jcap.textDescription.getText());
        // An empty text leaves no description file when the entry is left.
        jcap.textDescription.setText("");
        jcap.getNextImage(true);
        assertFalse(description.exists());
        // at the end nothing moves
        jcap.getNextImage(false);
        assertEquals(JCap.images.length - 1, JCap.imageIndex);
        // the folder of a map entry is described beside the folder
        jcap.getPreviousImage(true);
        jcap.textDescription.setText("the sub folder");
        jcap.getNextImage(false);
        assertEquals("the sub folder", Util.readFile(new File(photos, "sub_description.txt")));
    }

    @Test
    public void browsingGoesOnAfterThePositionMapWasClosedOnAShorterList() throws IOException {
        // Opens, draws and closes the position map while the list has three entries; the list then
        // grows to four with c.jpg.
        jcap.positionMap.setVisible(true);
        jcap.positionMap.updateImage();
        jcap.positionMap.closeWindow();
        File c = new File(photos, "c.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", c);
        jcap.showFirstImage();
        jcap.getNextImage(true);
        jcap.getPreviousImage(false);
        // Landing on index 2 after getNextImage(true) and one getPreviousImage(false) from the
        // first entry means the true call reached the last entry, index 3.
        assertEquals(2, JCap.imageIndex);
        c.delete();
    }

    /**
     * Loads name_mapInfo.txt from the photo folder.
     */
    private Properties mapInfo(String name) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(photos, name + "_mapInfo.txt"));
        p.load(in);
        in.close();
        return p;
    }

    /**
     * Expected values are formatted by the same geo classes JCap uses, so the test compares stored
     * text, not numbers.
     */
    private static String lat(double d) {
        return com.lorleria.jcap.geo.Latitude.getInstance(d).getDDMMSSc();
    }

    private static String lon(double d) {
        return com.lorleria.jcap.geo.Longitude.getInstance(d).getDDDMMSSc();
    }

    @Test
    public void geoTagImageWritesTheViewInEachMode() throws IOException {
        int b = indexOf("b.jpg");
        assertTrue(jcap.geoTagImage(b, FastAccessPanel.MODE_AREA, 8.5, 47.25, 8.0, 47.0, 9.0, 47.5, "1200", "30", "90"));
        Properties p = mapInfo("b");
        assertEquals(lat(47.5), p.getProperty("lat"));
        assertEquals(lon(8.0), p.getProperty("lon"));
        assertEquals(lat(47.0), p.getProperty("lat2"));
        assertEquals(lon(9.0), p.getProperty("lon2"));
        // Line with negative values: the centre (-8.5, -47.25) as lon/lat, (-9.0, -47.0) as
        // lonV/latV and (-8.0, -47.0) as lonV2/latV2 from the west, east and north values. The
        // second corner of the area run is removed.
        assertTrue(jcap.geoTagImage(b, FastAccessPanel.MODE_LINE, -8.5, -47.25, -9.0, -47.5, -8.0, -47.0, "1200", "30", "90"));
        p = mapInfo("b");
        assertEquals(lat(-47.25), p.getProperty("lat"));
        assertEquals(lon(-8.5), p.getProperty("lon"));
        assertEquals(lat(-47.0), p.getProperty("latV"));
        assertEquals(lon(-9.0), p.getProperty("lonV"));
        assertEquals(lat(-47.0), p.getProperty("latV2"));
        assertEquals(lon(-8.0), p.getProperty("lonV2"));
        assertNull(p.getProperty("lat2"));
        // Point removes the line keys and stores range, tilt and heading as the strings given.
        assertTrue(jcap.geoTagImage(b, FastAccessPanel.MODE_POINT, 8.5, 47.25, 8.0, 47.0, 9.0, 47.5, "800", "10", "45"));
        p = mapInfo("b");
        assertEquals(lat(47.25), p.getProperty("lat"));
        assertEquals(lon(8.5), p.getProperty("lon"));
        assertNull(p.getProperty("latV"));
        assertNull(p.getProperty("lonV2"));
        assertEquals("800", p.getProperty("gmRange"));
        assertEquals("10", p.getProperty("gmTilt"));
        assertEquals("45", p.getProperty("gmHeading"));
        // out of range index or position
        assertFalse(jcap.geoTagImage(JCap.images.length, FastAccessPanel.MODE_POINT, 8.5, 47.25, 8.0, 47.0, 9.0, 47.5, "", "", ""));
        assertFalse(jcap.geoTagImage(b, FastAccessPanel.MODE_POINT, 8.5, 95.0, 8.0, 47.0, 9.0, 47.5, "", "", ""));
    }

    @Test
    public void settingsAndTheLastFolderSurviveAStoreAndANewStart() {
        // storeSettings writes JCap.prop. The key is then removed from memory, so only a reload
        // can bring it back.
        JCap.prop.setProperty("PosMapFile", "_map.jpg");
        JCap.prop.setProperty("JCapTestKey", "kept");
        jcap.storeSettings();
        JCap.prop.remove("JCapTestKey");
        // Starting without a folder reloads the stored settings into the static JCap.prop and
        // opens the last folder.
        JCap second = startMain(null);
        assertEquals("kept", JCap.prop.getProperty("JCapTestKey"));
        assertEquals(photos.getAbsolutePath(), second.getTextPath());
        second.dispose();
        // A new window on the photo folder for the tests that run after this one.
        jcap = startMain(photos.getAbsolutePath());
    }
}
