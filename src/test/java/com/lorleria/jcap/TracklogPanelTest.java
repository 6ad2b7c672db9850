/*
 * Checks that TracklogPanel matches each photo's date to the nearest trackpoint of a text tracklog
 * and writes that position into the photo's mapInfo file, with an optional time shift added or
 * subtracted first. Every test gets two fresh photos in a temporary folder, set as JCap.images,
 * whose modification times act as photo dates. A shared JCap provides the position map the panel
 * is built on. The tests also cover a bad track line, which writes nothing, and addOffset as used
 * by time synchronization.
 */
package com.lorleria.jcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TracklogPanelTest {
    /**
     * Turns the photo dates into milliseconds for setLastModified.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    // Out of time order on purpose: the import sorts the trackpoints
    private static final String TRACK = "# time lat lon alt\n\n"
        + "17.05.2020 10:00:00 48.1 11.1 500\n"
        + "17.05.2020 10:20:00 48.3 -11.3 520\n"
        + "17.05.2020 10:10:00 48.2 11.2 510\n";
    private static JCap jcap;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TracklogPanel panel;
    private File photoA, photoB;

    @BeforeClass
    public static void createJCap() {
        jcap = new JCap();
    }

    @Before
    public void setUp() throws Exception {
        // A new panel for each test, so time-shift settings do not carry over.
        panel = new TracklogPanel(jcap.positionMap);
        // JPEGs without EXIF: getPhotoDate falls back to the file date
        photoA = photo("a.jpg", "17.05.2020 10:03:00");
        photoB = photo("b.jpg", "17.05.2020 10:14:00");
        // The import works on the photos in JCap.images.
        JCap.images = new File[] { photoA, photoB };
        JCap.imageIndex = 0;
    }

    private File photo(String name, String date) throws Exception {
        File f = tmp.newFile(name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // The assertion makes sure the file date really took the value.
        assertTrue(f.setLastModified(SDF.parse(date).getTime()));
        return f;
    }

    private File tracklog(String text) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Expected text in the form the import writes, so positions are compared as strings.
     */
    private static String pos(double lat, double lon) {
        return Latitude.getInstance(lat).getDDMMSSc() + " " + Longitude.getInstance(lon).getDDDMMSSc();
    }

    private static Properties mapInfo(File photo) throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(Util.getMapInfoFile(photo));
        p.load(in);
        in.close();
        return p;
    }

    private static String pos(File photo) throws Exception {
        Properties p = mapInfo(photo);
        return p.getProperty("lat") + " " + p.getProperty("lon");
    }

    @Test
    public void importWritesNearestTrackpointAndKeepsOtherKeys() throws Exception {
        // A key written beforehand, to check that the import keeps it.
        Properties p = new Properties();
        p.setProperty("gmRange", "500");
        FileOutputStream out = new FileOutputStream(Util.getMapInfoFile(photoA));
        p.store(out, null);
        out.close();

        assertEquals(2, panel.importTracklog(tracklog(TRACK)));
        // A at 10:03 is nearest 10:00 (3 minutes against 7); B at 10:14 is nearest 10:10 (4
        // against 6).
        assertEquals(pos(48.1, 11.1), pos(photoA));
        assertEquals(pos(48.2, 11.2), pos(photoB));
        assertEquals("500", mapInfo(photoA).getProperty("gmRange"));
    }

    @Test
    public void offsetMovesTheMatchAndPhotoOutsideTrackGetsNone() throws Exception {
        File track = tracklog(TRACK);
        // As the comments show, box choice 2 adds the shift and 1 subtracts it; the shift is in
        // milliseconds.
        panel.setBoxTimeShift(2);
        panel.setTimeShift(10 * 60 * 1000);
        // A 10:13 -> 10:10 point; B 10:24 lies after the track
        assertEquals(1, panel.importTracklog(track));
        assertEquals(pos(48.2, 11.2), pos(photoA));
        // B lies outside the track, so no file is written for it.
        assertFalse(Util.getMapInfoFile(photoB).exists());

        // A's file is deleted so the second run starts clean.
        assertTrue(Util.getMapInfoFile(photoA).delete());
        panel.setBoxTimeShift(1);
        // A 09:53 lies before the track; B 10:04 -> 10:00 point
        assertEquals(1, panel.importTracklog(track));
        assertFalse(Util.getMapInfoFile(photoA).exists());
        assertEquals(pos(48.1, 11.1), pos(photoB));
    }

    @Test
    public void malformedLineWritesNothing() throws Exception {
        try {
            // 95.0 lies beyond 90° of latitude. The count in the message includes the comment and
            // blank lines: those two plus three points make it the sixth line.
            panel.importTracklog(tracklog(TRACK + "17.05.2020 10:30:00 95.0 11.4 530\n"));
            fail("no TrackpointFormatException");
        } catch (TrackpointFormatException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Line 6 "));
        }
        // Neither photo got a file, so the whole log is checked before anything is written.
        assertFalse(Util.getMapInfoFile(photoA).exists());
        assertFalse(Util.getMapInfoFile(photoB).exists());
    }

    @Test
    public void timeSyncOffsetCheckPassesThroughAddOffset() throws Exception {
        // As TimeSyncPanel.calculateTimeShift: both dates carry 500 ms
        GregorianCalendar photoDate = TimeSyncPanel.getPhotoDate(photoA, panel);
        // 49 h 2 min 3 s is 176,523 s ahead; 5 min 7 s is 307 s behind.
        long[] diffs = { (49 * 3600 + 2 * 60 + 3) * 1000L, -(5 * 60 + 7) * 1000L };
        for (int i = 0; i < diffs.length; i++) {
            long gpsMillis = photoDate.getTimeInMillis() + diffs[i];
            // The sign picks the box choice and the magnitude becomes the shift.
            panel.setBoxTimeShift(diffs[i] > 0 ? 2 : 1);
            panel.setTimeShift(Math.abs(diffs[i]));
            // Works on a clone, so photoDate stays the same for the next pass.
            GregorianCalendar testDate = panel.addOffset((GregorianCalendar) photoDate.clone());
            testDate.set(Calendar.MILLISECOND, 500);
            assertEquals(gpsMillis, testDate.getTimeInMillis());
        }
    }
}
