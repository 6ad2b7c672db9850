/*
 * Drives the geotag job end to end. Class setup writes two blank photos into a temporary home,
 * starts JCap on them, opens the fast access window from its button and looks up the panel's
 * controls by the start of their text or tooltip. It also takes the server address from the first
 * href of the bundled config/GeoTag.kml. Before each test, tick() turns the Geotag box on and
 * posts a view to /ping; afterwards untick() turns it off if it is still on, so the server is
 * started anew for each test. The tests play the Earth client through get() and read what was
 * written with mapInfo(), polling where the window changes later.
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

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The geotag job through FastAccessPanel as JCap opens it; the test does Google Earth's part over
 * HTTP; the googleearth on the tests' PATH (src/test/bin) does nothing.
 */
public class GeoTagTest {

	/**
	 * The view every ping sends: centre 18.5/59.25, a box from west 18.25 to east 18.75 and south
	 * 59.0 to north 59.5, and range, tilt and heading. The expected rows of the first test are
	 * built from these numbers.
	 */
	static final String VIEW = "lon=18.5&lat=59.25&west=18.25&south=59.0&east=18.75&north=59.5&range=1200&tilt=10&heading=20";
	/**
	 * Base for get(). A path starting with "/" keeps only the scheme, host and port of this URL.
	 */
	static URL kmlUrl;
	static JCap jcap;
	static FastAccessPanel panel;
	static JCheckBox chkGeoTag;
	static JButton btnThis, btnAll, btnMode;

	@BeforeClass
	public static void openFastAccess() throws Exception {
		// The temporary folder is both the home and the parent of the photo folder.
		File dir = Files.createTempDirectory("geotag").toFile();
		File photos = new File(dir, "photos");
		photos.mkdir();
		for (int i = 1; i <= 2; i++) {
			ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "p" + i + ".jpg"));
		}
		// Set before JCap.main, so whatever JCap reads or writes under the home folder stays in
		// the temporary folder.
		System.setProperty("user.home", dir.getPath());
		// Windows open before main runs, so newWindow picks the JCap this call opens and not one
		// left by another test class in the same JVM.
		List before = Arrays.asList(Window.getWindows());
		SwingUtilities.invokeAndWait(() -> JCap.main(new String[] {photos.getPath()}));
		jcap = (JCap)newWindow(before, JCap.class);
		before = Arrays.asList(Window.getWindows());
		// Matched by the start of its text or tooltip, as find() allows.
		AbstractButton fast = (AbstractButton)find(jcap, JButton.class, "Fast access");
		SwingUtilities.invokeAndWait(() -> fast.doClick());
		panel = (FastAccessPanel)newWindow(before, FastAccessPanel.class);
		chkGeoTag = (JCheckBox)find(panel, JCheckBox.class, "Geotag");
		btnThis = (JButton)find(panel, JButton.class, "Geotag this");
		btnAll = (JButton)find(panel, JButton.class, "Geotag all");
		btnMode = (JButton)find(panel, JButton.class, "Toggle");
		// the preview of the entry shown is seen whole
		JLabel preview = (JLabel)((Container)((BorderLayout)panel.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER)).getComponent(0);
		// The preview is filled in later; this waits at most 100 × 100 ms, about ten seconds.
		for (int i = 0; i < 100 && preview.getIcon() == null; i++) {
			Thread.sleep(100);
		}
		// A 300×200 photo shown 150 wide is 100 high, hence the 150 by 100 the label must at least
		// have.
		assertEquals(150, preview.getIcon().getIconWidth());
		assertTrue(preview.getSize().toString(), preview.getWidth() >= 150 && preview.getHeight() >= 100);
		// Google Earth follows the first <href> of config/GeoTag.kml
		String kml = new String(GeoTagTest.class.getResourceAsStream("/config/GeoTag.kml").readAllBytes(), StandardCharsets.UTF_8);
		// The reluctant group with \s* on both sides trims whitespace around the address; find()
		// stops at the first href.
		Matcher href = Pattern.compile("<href>\\s*(.*?)\\s*</href>").matcher(kml);
		assertTrue(href.find());
		kmlUrl = new URL(href.group(1));
	}

	/**
	 * The box is enabled again once the server has started; the /kml answer must link to /ping.
	 * The first ping gives the server a current view, so the buttons can tag at once.
	 */
	@Before
	public void tick() throws Exception {
		SwingUtilities.invokeAndWait(() -> chkGeoTag.doClick());
		waitForBox(true);
		assertTrue(get("/kml").contains("/ping</href>"));
		get("/ping?" + VIEW);
	}

	/**
	 * Only if still ticked: some tests untick themselves, and another click would start the server
	 * again.
	 */
	@After
	public void untick() throws Exception {
		if (chkGeoTag.isSelected()) {
			SwingUtilities.invokeAndWait(() -> chkGeoTag.doClick());
			waitForBox(false);
		}
	}

	@Test
	public void geotagThisWritesTheViewInEachModeAndShowsThePlacemark() throws Exception {
		// The photo shown when the panel opened, tagged again in each mode.
		File entry = JCap.images[JCap.imageIndex];
		// Columns are lon, lat, lon2, lat2, lonV, lonV2 and a text the placemark must contain.
		// Taking the view: point stores the centre 18.5/59.25; area stores the north-west corner
		// (18.25, 59.5) and the south-east corner (18.75, 59.0); line stores the centre plus the
		// west and east longitudes 18.25 and 18.75, drawn north-west, centre, north-east.
		String[][] expected = {
			// mode point: the centre
			{"18.5", "59.25", null, null, null, null, "<coordinates>18.5,59.25</coordinates>"},
			// mode area: north-west and south-east corners
			{"18.25", "59.5", "18.75", "59.0", null, null, "18.25,59.5,0 18.75,59.5,0 18.75,59.0,0 18.25,59.0,0"},
			// mode line: the centre, the north-west and north-east corners
			{"18.5", "59.25", null, null, "18.25", "18.75", "18.25,59.5,0 18.5,59.25,0 18.75,59.5,0"}};
		// The rows assume the panel starts in point mode and that Toggle goes point, area, line;
		// the mode is advanced at the end of each round.
		for (int mode = 0; mode < 3; mode++) {
			SwingUtilities.invokeAndWait(() -> btnThis.doClick());
			Properties p = mapInfo(entry);
			assertEquals(Double.parseDouble(expected[mode][0]), Longitude.getInstance(p.getProperty("lon")).getDecWithSign(), 1e-9);
			assertEquals(Double.parseDouble(expected[mode][1]), Latitude.getInstance(p.getProperty("lat")).getDecWithSign(), 1e-9);
			// Presence of lon2 and lat2 must match the row, so modes without a second corner must
			// leave none behind.
			assertEquals(expected[mode][2] == null, p.getProperty("lon2") == null);
			assertEquals(expected[mode][3] == null, p.getProperty("lat2") == null);
			if (expected[mode][2] != null) {
				assertEquals(Double.parseDouble(expected[mode][2]), Longitude.getInstance(p.getProperty("lon2")).getDecWithSign(), 1e-9);
				assertEquals(Double.parseDouble(expected[mode][3]), Latitude.getInstance(p.getProperty("lat2")).getDecWithSign(), 1e-9);
			}
			if (expected[mode][4] != null) {
				assertEquals(Double.parseDouble(expected[mode][4]), Longitude.getInstance(p.getProperty("lonV")).getDecWithSign(), 1e-9);
				assertEquals(Double.parseDouble(expected[mode][5]), Longitude.getInstance(p.getProperty("lonV2")).getDecWithSign(), 1e-9);
			} else {
				// Without lonV/lonV2 values in the row, no lonV may be stored.
				assertNull(p.getProperty("lonV"));
			}
			// The range comes from range=1200 in VIEW.
			assertEquals("1200", p.getProperty("gmRange"));
			// The next ping answers with a placemark for the tagged photo, built from the stored
			// coordinates and camera.
			String answer = get("/ping?" + VIEW);
			assertTrue(answer, answer.contains("<Placemark id=\"currentPlacemark\">"));
			assertTrue(answer, answer.contains(entry.getName()));
			assertTrue(answer, answer.contains(expected[mode][6]));
			assertTrue(answer, answer.contains("<range>1200</range><tilt>10</tilt><heading>20</heading>"));
			SwingUtilities.invokeAndWait(() -> btnMode.doClick());
		}
	}

	@Test
	public void geotagAllTagsEveryEntry() throws Exception {
		for (int i = 0; i < JCap.images.length; i++) {
			// Removed first, so the values read later were written by this run and not by the
			// previous test.
			Util.getMapInfoFile(JCap.images[i]).delete();
		}
		get("/ping?" + VIEW.replace("range=1200", "range=777"));
		// invokeLater, because the click shows modal option panes and invokeAndWait would block
		// until they are closed.
		SwingUtilities.invokeLater(() -> btnAll.doClick());
		// First a yes to the question, then OK to the message that follows.
		answerDialog(JOptionPane.YES_OPTION);
		answerDialog(JOptionPane.OK_OPTION);
		assertEquals(2, JCap.images.length);
		for (int i = 0; i < JCap.images.length; i++) {
			Properties p = mapInfo(JCap.images[i]);
			assertNotNull(Longitude.getInstance(p.getProperty("lon")));
			assertNotNull(Latitude.getInstance(p.getProperty("lat")));
			assertEquals("777", p.getProperty("gmRange"));
		}
	}

	@Test
	public void untickingDeletesTheGeotaggerNodeAndStopsTheServer() throws Exception {
		SwingUtilities.invokeAndWait(() -> chkGeoTag.doClick());
		String answer = "";
		for (int i = 0; i < 30 && !answer.contains("<Delete>"); i++) {
			Thread.sleep(100);
			answer = get("/ping?" + VIEW);
		}
		// The delete names the document with id JCapPMGeoTagger.
		assertTrue(answer, answer.contains("<Delete>\n<Document targetId=\"JCapPMGeoTagger\"/>"));
		waitForBox(false);
		// Once the box shows off, a request must fail with an IOException, such as a refused
		// connection.
		try {
			get("/ping?" + VIEW);
			fail("the server still answers");
		} catch (IOException expected) {
		}
	}

	@Test
	public void quitHandsTheDeleteOverBeforeTheProgramEnds() throws Exception {
		String[] answer = {""};
		Thread earth = new Thread(() -> {
			try {
				while (!answer[0].contains("<Delete>")) {
					Thread.sleep(100);
					answer[0] = get("/ping?" + VIEW);
				}
			} catch (Exception serverStopped) {
			}
		});
		earth.start();
		// Quit without its System.exit
		SwingUtilities.invokeAndWait(() -> jcap.storeSettings());
		try {
			get("/ping?" + VIEW);
			fail("the server still answers");
		} catch (IOException expected) {
		}
		// At most five seconds, so a thread still waiting fails the next assertion and does not
		// hang the test.
		earth.join(5000);
		assertTrue(answer[0], answer[0].contains("<Delete>"));
		// Quitting also stores the fast access width under PosMapFastAccessW.
		assertEquals("" + panel.getWidth(), JCap.prop.getProperty("PosMapFastAccessW"));
		// Leaves the box off, so untick() has nothing to do.
		waitForBox(false);
	}

	static String get(String path) throws IOException {
		// Resolving against kmlUrl keeps its host and port and replaces the path and query.
		HttpURLConnection con = (HttpURLConnection)new URL(kmlUrl, path).openConnection();
		con.setConnectTimeout(2000);
		// Short timeouts make a stopped or stuck server fail fast with an IOException instead of
		// hanging. HttpURLConnection.getInputStream also throws for error statuses.
		con.setReadTimeout(5000);
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the properties file that Util.getMapInfoFile gives for the entry. A missing file
	 * throws FileNotFoundException.
	 */
	static Properties mapInfo(File entry) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(Util.getMapInfoFile(entry))) {
			p.load(in);
		}
		return p;
	}

	/** Waits until the box is enabled again and shows whether the server runs. */
	static void waitForBox(boolean running) throws InterruptedException {
		// Polls up to 100 × 100 ms; the asserts after it turn a timeout into a failure that shows
		// which part did not change.
		for (int i = 0; i < 100 && !(chkGeoTag.isEnabled() && chkGeoTag.isSelected() == running); i++) {
			Thread.sleep(100);
		}
		assertTrue(chkGeoTag.isEnabled());
		assertEquals(running, chkGeoTag.isSelected());
	}

	/** Answers the option pane that geoTagAll shows, as a user would; dialogs left by other tests are not its own. */
	static void answerDialog(int value) throws Exception {
		// Polls up to ten seconds. Only showing dialogs owned by the panel count, and find() with
		// null takes the first option pane in them.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = (w instanceof JDialog && w.isShowing() && w.getOwner() == panel) ? (JOptionPane)find(w, JOptionPane.class, null) : null;
				if (pane != null) {
					// Setting the value closes a dialog made by JOptionPane. The wait after it
					// lets the dialog hide, so the next answerDialog call cannot find the same
					// one.
					SwingUtilities.invokeAndWait(() -> pane.setValue(value));
					for (int j = 0; j < 50 && w.isShowing(); j++) {
						Thread.sleep(100);
					}
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog shown");
	}

	/**
	 * The first window of the type that is not in the list taken before. fail() throws, so the
	 * null return is never reached.
	 */
	static Window newWindow(List before, Class type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && !before.contains(w)) return w;
		}
		fail("no new " + type.getName());
		return null;
	}

	/** The first component of the type whose text or tooltip starts with start (null: any). */
	static Component find(Container c, Class type, String start) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				String text = (k instanceof AbstractButton) ? ((AbstractButton)k).getText() : null;
				String tip = (k instanceof JButton) ? ((JButton)k).getToolTipText() : null;
				if (start == null || (text != null && text.startsWith(start)) || (tip != null && tip.startsWith(start))) return k;
			}
			if (k instanceof Container) {
				Component r = find((Container)k, type, start);
				if (r != null) return r;
			}
		}
		return null;
	}
}
