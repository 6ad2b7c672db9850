/*
 * Opens each of the main window's dialogs as a user would and checks what its job writes to disk.
 * One JCap is started in class setup with a temporary home whose settings fix the encoding to
 * UTF-8. Each test makes a folder of its own with folder(), which also opens it by typing its path
 * into the window's first text field. Components are found in window order by class with all() or
 * by exact text with button(); dialogs are opened with open(), which clicks later and polls for
 * the window, because they are modal. Tests that change JCap.prop set it back in a finally block,
 * since the settings are static and shared by all tests.
 */
package com.lorleria.jcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the main window's dialogs, each opened as a user does (Tools menu, buttons) on a
 * folder of its own typed into the path field; the checks read the files the job writes.
 */
public class MainWindowJobsTest {

    private static File home;
    private static JCap jcap;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("jobs").toFile();
        // Written before main starts, so JCap reads these settings, including UTF-8 for the files
        // write() produces.
        write(new File(home, "JCapPM.properties"), "PosMapAskSave=0\nPosMapAskDelete=0\nPosMapEncoding=UTF-8\n");
        System.setProperty("user.home", home.getPath());
        // Runs main on the event thread and returns once it has finished.
        SwingUtilities.invokeAndWait(() -> JCap.main(new String[] {home.getPath()}));
        Window[] w = Window.getWindows();
        // Takes the JCap found last in Window.getWindows().
        for (int i = w.length - 1; jcap == null; i--) {
            if (w[i] instanceof JCap) {
                jcap = (JCap) w[i];
            }
        }
    }

    /** A folder under home, opened through the path field: "x.jpg" is a red photo, "x=text" a text file. */
    private static File folder(String name, String... files) throws Exception {
        File dir = new File(home, name);
        dir.mkdir();
        for (int i = 0; i < files.length; i++) {
            String[] f = files[i].split("=", 2);
            new File(dir, f[0]).getParentFile().mkdirs();
            if (f.length > 1) {
                write(new File(dir, f[0]), f[1]);
            } else {
                photo(new File(dir, f[0]), Color.RED);
            }
        }
        JTextField path = (JTextField) all(jcap, JTextField.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            path.setText(dir.getPath());
            path.postActionEvent();
        });
        return dir;
    }

    /**
     * A solid 40×30 JPEG. Compression shifts the colour slightly, which centreColour allows for.
     */
    private static void photo(File f, Color c) throws IOException {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 40, 30);
        ImageIO.write(img, "jpg", f);
    }

    /**
     * Always UTF-8, matching PosMapEncoding in the settings file.
     */
    private static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Properties.load reads the escapes written in the files, so a backslash-n in a value comes
     * back as a line break.
     */
    private static Properties props(File f) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(f);
        p.load(in);
        in.close();
        return p;
    }

    private static void go(String name) throws Exception {
        // Compares File objects built from the path field, so a name may hold a subfolder such as
        // trip/_map.jpg; the entry must be listed.
        int n = Arrays.asList(JCap.images).indexOf(new File(jcap.getTextPath(), name));
        assertTrue(name, n >= 0);
        SwingUtilities.invokeAndWait(() -> jcap.getImage(n));
    }

    /** The components of the class in the window's order, menu items included. */
    private static List all(Container c, Class cls) {
        List list = new ArrayList();
        Component[] cs = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cls.isInstance(cs[i])) {
                list.add(cs[i]);
            }
            if (cs[i] instanceof Container) {
                list.addAll(all((Container) cs[i], cls));
            }
        }
        return list;
    }

    /**
     * Exact text, first match in window order; otherwise an AssertionError naming the text.
     */
    private static AbstractButton button(Container c, String text) {
        List b = all(c, AbstractButton.class);
        for (int i = 0; i < b.size(); i++) {
            if (text.equals(((AbstractButton) b.get(i)).getText())) {
                return (AbstractButton) b.get(i);
            }
        }
        throw new AssertionError(text + " not found");
    }

    private static void click(Container c, String text) throws Exception {
        AbstractButton b = button(c, text);
        SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    /**
     * setSelected changes the state without firing an action event, so the dialog sees it only
     * when it reads the box.
     */
    private static void tick(Container c, String text, boolean on) throws Exception {
        AbstractButton b = button(c, text);
        SwingUtilities.invokeAndWait(() -> b.setSelected(on));
    }

    /** Clicks the item or button of the main window later (the dialogs are modal) and waits for the window it shows. */
    private static Window open(String text, Class cls) throws Exception {
        return open(jcap, text, cls);
    }

    private static Window open(Container c, String text, Class cls) throws Exception {
        AbstractButton b = button(c, text);
        SwingUtilities.invokeLater(() -> b.doClick());
        for (int i = 0; i < 100; i++) {
            Window[] w = Window.getWindows();
            for (int j = 0; j < w.length; j++) {
                if (cls.isInstance(w[j]) && w[j].isShowing()) {
                    SwingUtilities.invokeAndWait(() -> { });
                    return w[j];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(cls.getName() + " not shown");
    }

    /**
     * Matches on toString of the items; the assert fails if no item had that text.
     */
    private static void select(Container c, int nth, String item) throws Exception {
        JComboBox box = (JComboBox) all(c, JComboBox.class).get(nth);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < box.getItemCount(); i++) {
                if (("" + box.getItemAt(i)).equals(item)) {
                    box.setSelectedIndex(i);
                }
            }
        });
        assertEquals(item, "" + box.getSelectedItem());
    }

    /**
     * The nth text component in window order, text areas included.
     */
    private static void type(Container c, int nth, String text) throws Exception {
        JTextComponent t = (JTextComponent) all(c, JTextComponent.class).get(nth);
        SwingUtilities.invokeAndWait(() -> t.setText(text));
    }

    private static void close(Closable w) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.closeWindow());
    }

    @Test
    public void descriptionUndoesAndRedoesTyping() throws Exception {
        // The description of a.jpg is loaded as "loaded"; the appended text is then undone with
        // Ctrl+Z and redone with Ctrl+Y, sent straight to the field.
        folder("describe", "a.jpg", "a_description.txt=loaded");
        SwingUtilities.invokeAndWait(() -> jcap.textDescription.append(" typed"));
        for (int key : new int[] {KeyEvent.VK_Z, KeyEvent.VK_Y}) {
            SwingUtilities.invokeAndWait(() -> jcap.textDescription.dispatchEvent(new KeyEvent(jcap.textDescription,
                    KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
            assertEquals(key == KeyEvent.VK_Z ? "loaded" : "loaded typed", jcap.textDescription.getText());
        }
        // paste from the right-click menu, then one undo
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("!"), null);
        SwingUtilities.invokeAndWait(() -> {
            jcap.textDescription.setCaretPosition(jcap.textDescription.getText().length());
            jcap.textDescription.dispatchEvent(new MouseEvent(jcap.textDescription, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true));
        });
        // Element 0 of the selected path is the popup menu; its fifth item in window order is
        // taken as Paste. The path is cleared first, so the menu is closed before the click.
        JMenuItem paste = (JMenuItem) all((Container) MenuSelectionManager.defaultManager().getSelectedPath()[0], JMenuItem.class).get(4);
        SwingUtilities.invokeAndWait(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            paste.doClick();
        });
        assertEquals("loaded typed!", jcap.textDescription.getText());
        // One Ctrl+Z removes only the paste and leaves the typed text.
        SwingUtilities.invokeAndWait(() -> jcap.textDescription.dispatchEvent(new KeyEvent(jcap.textDescription,
                KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED)));
        assertEquals("loaded typed", jcap.textDescription.getText());
    }

    @Test
    public void filterPanelSaveFiltersTheEntriesAndTheWholeListCanBeBrowsedAgain() throws Exception {
        folder("filter", "a.jpg", "a.txt=caption", "b.jpg");
        FilterPanel panel = (FilterPanel) open("Filter...", FilterPanel.class);
        // the third "exists" box: caption
        AbstractButton caption = (AbstractButton) all(panel, javax.swing.JCheckBox.class).get(2);
        SwingUtilities.invokeAndWait(() -> caption.setSelected(true));
        JCap.btnFilter.setSelected(true);
        try {
            click(panel, "Save");
            // Only a.jpg has a caption, so it is the only entry left and the dialog has closed.
            assertEquals(Arrays.asList(new File(jcap.getTextPath(), "a.jpg")), Arrays.asList(JCap.images));
            assertFalse(panel.isShowing());
        } finally {
            JCap.btnFilter.setSelected(false);
            // PosMapExists3 is the key the caption box saved; removing it and switching the filter
            // off lets showFirstImage list both photos again.
            JCap.prop.remove("PosMapExists3");
        }
        SwingUtilities.invokeAndWait(() -> jcap.showFirstImage());
        go("b.jpg");
        go("a.jpg");
        assertEquals(2, JCap.images.length);
    }

    @Test
    public void fullSizeShowsTheCurrentPhotoAndFollowsTheMainWindow() throws Exception {
        // The first call makes the empty folder. The photos are added and the second call reloads
        // it, so both are listed.
        File dir = folder("full");
        photo(new File(dir, "a.jpg"), Color.RED);
        photo(new File(dir, "b.jpg"), Color.BLUE);
        folder("full");
        FullSizeFrame frame = (FullSizeFrame) open("Full size", FullSizeFrame.class);
        try {
            assertEquals("a.jpg", frame.getTitle());
            assertEquals(Color.RED, centreColour(frame));
            go("b.jpg");
            assertEquals("b.jpg", frame.getTitle());
            assertEquals(Color.BLUE, centreColour(frame));
        } finally {
            close(frame);
        }
    }

    /** The dominant colour at the centre of the frame's image panel. */
    private static Color centreColour(FullSizeFrame frame) throws Exception {
        Component panel = (Component) all(frame, NavigableImagePanel.class).get(0);
        BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> panel.paint(shot.getGraphics()));
        Color c = new Color(shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2));
        return c.getRed() > 200 && c.getBlue() < 60 ? Color.RED : c.getBlue() > 200 && c.getRed() < 60 ? Color.BLUE : c;
    }

    @Test
    public void folderInfoSavesTheDescriptionOfTheMapsFolderWithAPositionTag() throws Exception {
        // The map entry trip/_map.jpg stands for the trip folder, so the dialog offers to load
        // from that folder.
        File dir = folder("info", "trip/_map.jpg", "a.jpg");
        go("trip/_map.jpg");
        FolderInfoPanel panel = (FolderInfoPanel) open("Folder info...", FolderInfoPanel.class);
        assertTrue(button(panel, "Load from folder: trip").isShowing());
        type(panel, 0, "Our trip ");
        // Position adds a <pp name="trip"/> tag after the typed text. Save writes it beside the
        // folder as trip_description.txt, shows it in the main description and disposes the
        // dialog.
        click(panel, "Position");
        click(panel, "Save");
        String text = "Our trip <pp name=\"trip\"/>";
        assertEquals(text, read(new File(dir, "trip_description.txt")));
        assertEquals(text, jcap.textDescription.getText());
        assertFalse(panel.isDisplayable());
    }

    @Test
    public void encodingChosenIsUsedForTheMetaFiles() throws Exception {
        File dir = folder("encoding", "a.jpg", "b.jpg");
        EncodingPanel panel = (EncodingPanel) open("Encoding...", EncodingPanel.class);
        // Saved through the panel, so PosMapEncoding changes for the files that follow.
        select(panel, 0, "EUC_TW");
        SwingUtilities.invokeAndWait(() -> panel.save());
        try {
            assertEquals("EUC_TW", JCap.prop.getProperty("PosMapEncoding"));
            // Set while a.jpg is shown. Leaving it for b.jpg writes a_description.txt in EUC_TW
            // bytes, and going back reads and decodes the same text.
            SwingUtilities.invokeAndWait(() -> jcap.textDescription.setText("\u53f0\u5317"));
            go("b.jpg");
            File description = new File(dir, "a_description.txt");
            assertTrue(Arrays.equals("\u53f0\u5317".getBytes("EUC_TW"), Files.readAllBytes(description.toPath())));
            go("a.jpg");
            assertEquals("\u53f0\u5317", jcap.textDescription.getText());
        } finally {
            // Set back, so later tests write and read their UTF-8 files the same way.
            JCap.prop.setProperty("PosMapEncoding", "UTF-8");
        }
    }

    @Test
    public void indexFilesAreWrittenAndDeletedWhereTheCriterionMatches() throws Exception {
        // Three places: the folder itself, withMap with a map and noMap with only a photo.
        File dir = folder("index", "a.jpg", "withMap/_map.jpg", "noMap/b.jpg");
        go("a.jpg");
        IndexFilePanel panel = (IndexFilePanel) open("Index files...", IndexFilePanel.class);
        tick(panel, "Search in subfolders (recursive)", true);
        tick(panel, "Create", true);
        // The second combo box picks the template written as indexTemplateFile; the first picks
        // where files are written or deleted.
        select(panel, 1, "no map");
        // The four fields are columns, rows, box width and box height. -3 is stored as 3, and the
        // empty height is not stored at all.
        type(panel, 0, "6");
        type(panel, 1, "-3");
        type(panel, 2, "200");
        type(panel, 3, "");
        // Called directly on the test thread; the checks that follow rely on the files being
        // written when it returns.
        panel.execute();
        Properties p = props(new File(dir, "withMap/index.properties"));
        assertEquals("indexNoMap.inc", p.getProperty("indexTemplateFile"));
        assertEquals("6", p.getProperty("cols"));
        assertEquals("3", p.getProperty("rows"));
        assertEquals("200", p.getProperty("folderInfoBoxWidth"));
        assertNull(p.getProperty("folderInfoBoxHeight"));
        assertEquals("false", p.getProperty("inclusiveSubfolders"));
        // The root folder receives the same settings.
        assertEquals(p, props(new File(dir, "index.properties")));
        // Delete with "with map" removes only the file in withMap and leaves the other two.
        tick(panel, "Delete", true);
        select(panel, 0, "with map");
        panel.execute();
        assertFalse(new File(dir, "withMap/index.properties").exists());
        assertTrue(new File(dir, "noMap/index.properties").exists());
        assertTrue(new File(dir, "index.properties").exists());
        close(panel);
    }

    @Test
    public void jAlbumCommentsAreMadeFromCaptionsAndDescriptionsFromComments() throws Exception {
        // The "\\n" in this string puts a backslash-n into comments.properties, which Properties
        // reads as a line break. ghost.jpg has a comment but no photo, c.jpg a photo with no
        // caption.
        File dir = folder("comments", "a.jpg", "a.txt=caption a", "b.jpg", "b.txt=caption b",
                "comments.properties=b.jpg=old\\nsecond\nc.jpg=no caption\nghost.jpg=orphan\n", "c.jpg", "c_description.txt=gone");
        ConvertJACommentsPanel panel = (ConvertJACommentsPanel) open("jAlbum comments...", ConvertJACommentsPanel.class);
        select(panel, 0, "Create JAlbum comments from: ");
        tick(panel, "JCapPM captions", true);
        tick(panel, "Nonexisting source deletes destination", true);
        tick(panel, "Include subfolders (recursive)", false);
        // With Never, b.jpg keeps its old comment. c.jpg has no caption, so the delete option
        // removes its comment; ghost.jpg is not a photo here and keeps its comment.
        select(panel, 1, "Never");
        panel.execute();
        File comments = new File(dir, "comments.properties");
        Properties p = props(comments);
        assertEquals("caption a", p.getProperty("a.jpg"));
        assertEquals("old\nsecond", p.getProperty("b.jpg"));
        assertNull(p.getProperty("c.jpg"));
        assertEquals("orphan", p.getProperty("ghost.jpg"));
        // Converting back with Always and the delete option still ticked: b's two lines are joined
        // with Util.LINE_SEPARATOR, c's old description is deleted because c has no comment, and
        // ghost gets none.
        select(panel, 0, "Convert JAlbum comments to: ");
        tick(panel, "JCapPM descriptions", true);
        select(panel, 1, "Always");
        panel.execute();
        assertEquals("caption a", read(new File(dir, "a_description.txt")));
        assertEquals("old" + Util.LINE_SEPARATOR + "second", read(new File(dir, "b_description.txt")));
        assertFalse(new File(dir, "c_description.txt").exists());
        assertFalse(new File(dir, "ghost_description.txt").exists());
        close(panel);
    }

    @Test
    public void jAlbumCommentsOfPhotosWithoutCaptionAreKeptWhenAlwaysOverwriting() throws Exception {
        // b.jpg has an old comment but no caption.
        File dir = folder("commentsKept", "a.jpg", "a.txt=new a", "b.jpg", "comments.properties=a.jpg=old a\nb.jpg=old b\n");
        ConvertJACommentsPanel panel = (ConvertJACommentsPanel) open("jAlbum comments...", ConvertJACommentsPanel.class);
        select(panel, 0, "Create JAlbum comments from: ");
        tick(panel, "JCapPM captions", true);
        // With the delete option off, Always overwrites a.jpg from its caption, and b.jpg, which
        // has no caption, keeps its old comment.
        tick(panel, "Nonexisting source deletes destination", false);
        tick(panel, "Include subfolders (recursive)", false);
        select(panel, 1, "Always");
        panel.execute();
        Properties p = props(new File(dir, "comments.properties"));
        assertEquals("new a", p.getProperty("a.jpg"));
        assertEquals("old b", p.getProperty("b.jpg"));
        close(panel);
    }

    /**
     * Each dialog's worker waits on the first message it shows while Stop is pressed twice and
     * Execute again: the dialog stays open and no second worker shows a second message.
     */
    @Test
    public void stopThenExecuteAgainStartsNoSecondRunAndKeepsTheDialogOpen() throws Exception {
        // The comments run works on a folder where a comment and a caption differ; the CnvJAC keys
        // are set before the dialog opens, so it starts from them.
        folder("ask", "a.jpg", "a.txt=new", "comments.properties=a.jpg=old\n");
        JCap.prop.setProperty("CnvJACAction", "0");
        JCap.prop.setProperty("CnvJACFile", "0");
        JCap.prop.setProperty("CnvJACRecursive", "0");
        JCap.prop.setProperty("CnvJACOw", "2");
        stopThenExecuteAgain(open("jAlbum comments...", ConvertJACommentsPanel.class), "Execute conversion");
        // The other three dialogs run on an empty folder, and each is still expected to show one
        // message.
        folder("empty");
        stopThenExecuteAgain(open("Convert map infos...", ConvertMapInfoPanel.class), "Execute conversion");
        stopThenExecuteAgain(open("Convert folder infos...", ConvertFolderInfoPanel.class), "Execute conversion");
        stopThenExecuteAgain(open("Index files...", IndexFilePanel.class), "Execute");
    }

    /**
     * The last button in window order is taken as the one reading "Stop" while a run lasts. The
     * worker blocks on its first message while Stop is pressed twice and Execute once more. Half a
     * second later there must still be a single message and the dialog must be open.
     */
    private static void stopThenExecuteAgain(Window panel, String execute) throws Exception {
        List buttons = all(panel, AbstractButton.class);
        AbstractButton stop = (AbstractButton) buttons.get(buttons.size() - 1);
        click(panel, execute);
        List shown = messages(panel, 1);
        try {
            click(panel, "Stop");
            click(panel, "Stop");
            click(panel, execute);
            shown = messages(panel, 2);
            assertEquals(1, shown.size());
            assertTrue(panel.isShowing());
        } finally {
            // the messages are answered until the run has ended
            while (!shown.isEmpty() || "Stop".equals(stop.getText())) {
                for (int i = 0; i < shown.size(); i++) {
                    JOptionPane pane = (JOptionPane) all((Container) shown.get(i), JOptionPane.class).get(0);
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.CLOSED_OPTION));
                }
                shown = messages(panel, 1);
            }
        }
        close((Closable) panel);
    }

    /** The messages shown over the window, once there are n of them or after half a second. */
    private static List messages(Window owner, int n) throws Exception {
        List shown = new ArrayList();
        for (int i = 0; i < 10 && shown.size() < n; i++) {
            Thread.sleep(50);
            shown.clear();
            Window[] w = owner.getOwnedWindows();
            for (int j = 0; j < w.length; j++) {
                if (w[j] instanceof JDialog && w[j].isShowing() && !all((Container) w[j], JOptionPane.class).isEmpty()) {
                    shown.add(w[j]);
                }
            }
        }
        return shown;
    }

    @Test
    public void oldFolderInfoFilesMoveBesideTheirFolderWithABackup() throws Exception {
        // trip has an old folder info file with no description beside it. trip/day has both, and
        // its day_description.txt must survive.
        File dir = folder("folderInfos", "a.jpg", "trip/_folderInfo.txt=trip info", "trip/day/_folderInfo.txt=day info",
                "trip/day_description.txt=kept");
        go("a.jpg");
        ConvertFolderInfoPanel panel = (ConvertFolderInfoPanel) open("Convert folder infos...", ConvertFolderInfoPanel.class);
        // Backup on, recursion on, no overwriting, old files deleted after a successful
        // conversion.
        tick(panel, "Make backup of old folder info files", true);
        tick(panel, "Include subfolders (recursive)", true);
        tick(panel, "Overwrite existing files", false);
        tick(panel, "Delete old folder info files if conversion was successfull", true);
        panel.execute();
        assertEquals("trip info", read(new File(dir, "trip_description.txt")));
        assertFalse(new File(dir, "trip/_folderInfo.txt").exists());
        // With overwriting off the existing description stays, and the old file is kept because
        // its conversion did not happen.
        assertEquals("kept", read(new File(dir, "trip/day_description.txt")));
        assertTrue(new File(dir, "trip/day/_folderInfo.txt").exists());
        ZipFile zip = new ZipFile(new File(dir, "folderInfo.zip"));
        // Both old files went into the backup zip, the unconverted one too.
        assertEquals(2, zip.size());
        zip.close();
        close(panel);
    }

    @Test
    public void oldMapInfoFilesOfMapsAreCopiedBesideTheirFolder() throws Exception {
        // trip_mapInfo.txt already exists with "lat=1"; the map's own file holds "lat=47", and
        // b.jpg has a map info of its own.
        File dir = folder("mapInfos", "a.jpg", "trip/_map.jpg", "trip/_map_mapInfo.txt=lat=47", "trip_mapInfo.txt=lat=1",
                "trip/b.jpg", "trip/b_mapInfo.txt=lat=2");
        go("a.jpg");
        ConvertMapInfoPanel panel = (ConvertMapInfoPanel) open("Convert map infos...", ConvertMapInfoPanel.class);
        // Overwriting on, no backup, no deletion: the map's info replaces the one beside the
        // folder, the original stays, b.jpg's file is untouched, and no zip is made.
        tick(panel, "Make backup of old map info files", false);
        tick(panel, "Include subfolders (recursive)", true);
        tick(panel, "Overwrite existing files", true);
        tick(panel, "Delete old map info files if conversion was successfull", false);
        panel.execute();
        assertEquals("lat=47", read(new File(dir, "trip_mapInfo.txt")));
        assertTrue(new File(dir, "trip/_map_mapInfo.txt").exists());
        assertEquals("lat=2", read(new File(dir, "trip/b_mapInfo.txt")));
        assertFalse(new File(dir, "mapInfoOfMap.zip").exists());
        close(panel);
    }

    @Test
    public void imageServerPropertiesAreCreatedReadBackAndDeleted() throws Exception {
        File dir = folder("server", "a.jpg", "b.jpg");
        ImageServerPanel panel = (ImageServerPanel) open("Image server...", ImageServerPanel.class);
        // The first field takes the server address and the second the path; Create writes both to
        // imageServer.properties in the folder under the keys URL and path.
        type(panel, 0, "http://images.example.com/");
        type(panel, 1, "album/family/");
        click(panel, "Create");
        close(panel);
        File file = new File(dir, "imageServer.properties");
        Properties p = props(file);
        assertEquals("http://images.example.com/", p.getProperty("URL"));
        assertEquals("album/family/", p.getProperty("path"));
        go("b.jpg");
        // Reopened on another photo of the same folder, the dialog reads the file back: the second
        // field shows the path and the third the file's location.
        panel = (ImageServerPanel) open("Image server...", ImageServerPanel.class);
        assertEquals("album/family/", ((JTextComponent) all(panel, JTextComponent.class).get(1)).getText());
        assertEquals(file.getPath(), ((JTextComponent) all(panel, JTextComponent.class).get(2)).getText());
        click(panel, "Delete");
        assertFalse(file.exists());
        close(panel);
    }

    @Test
    public void helpClosesOnEscapeAndKeepsItsPlace() throws Exception {
        ImageServerPanel panel = (ImageServerPanel) open("Image server...", ImageServerPanel.class);
        // The help window is opened from the dialog's own Help button.
        MessageDialog help = (MessageDialog) open(panel, "Help", MessageDialog.class);
        try {
            JRootPane root = help.getRootPane();
            // Escape sent to the root pane closes the help window, which stores its x position
            // under HelpMessageX.
            SwingUtilities.invokeAndWait(() -> root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, 0, 0,
                    KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
            assertFalse(help.isShowing());
            assertEquals("" + help.getX(), JCap.prop.getProperty("HelpMessageX"));
        } finally {
            SwingUtilities.invokeAndWait(() -> help.dispose());
            close(panel);
        }
    }
}
