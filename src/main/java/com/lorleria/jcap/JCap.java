/*
 * Runs the photo browser's main window and holds, in static fields, the settings, the entry list
 * and the current index that other windows read directly. Startup goes main → loadProp →
 * constructor → openFolder → showFirstImage → showImage. Each later move goes through getImage,
 * which first calls leaveImage to save the description and map points of the entry being left,
 * then showImage to load the new one and refresh the open side windows. Every button and menu item
 * reaches actionPerformed through its action command string. Closing always goes through
 * closeWindow, which stores the settings and then ends the process.
 */
package com.lorleria.jcap;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import se.dradedex.component.JSmartTextArea;

/**
 * The main window of JCapPM: browses the entries of a folder, shows the current photo with its
 * description and opens the position map and the other dialogs.
 */
public class JCap extends JFrame implements Closable, ActionListener {

    // Settings of all windows, kept in JCapPM.properties in the user's home
    public static Properties prop = new Properties();
    // Entries of the open folder and the index of the one shown
    public static File[] images = new File[0];
    /**
     * Index into images of the entry shown. It can equal images.length when the list is empty (0
     * of 0), so readers guard with images.length > imageIndex before indexing.
     */
    public static int imageIndex = 0;
    // Filter on/off
    public static AbstractButton btnFilter = new JToggleButton("Filter");
    /**
     * Filled lazily by getJCapSessionId and kept for the rest of the run.
     */
    private static String sessionId = null;

    /**
     * Created in the constructor; leaveImage, showImage and storeSettings call it without a null
     * check, so they need a constructed frame.
     */
    public PositionMap positionMap = null;
    public JSmartTextArea textDescription = new JSmartTextArea();
    private JTextField textPath = new JTextField();
    private ImagePanel imagePanel = new ImagePanel();
    // Folder whose entries are listed
    private File folder = null;
    // Description as read, to know whether it was changed
    private String loadedDescription = "";
    /**
     * Side windows are created on first use. The full size frame, fast access panel and filter
     * panel are then reused, while the folder info panel is rebuilt on each request.
     */
    private FullSizeFrame fullSizeFrame = null;
    private FastAccessPanel fastAccessPanel = null;
    private FolderInfoPanel folderInfoPanel = null;
    private FilterPanel filterPanel = null;

    public static String getAppName() {
        return "JCapPM";
    }

    public static String getVersion() {
        return "3.8";
    }

    /**
     * One id for the whole run, made on the first call.
     */
    public static String getJCapSessionId() {
        // The first call builds the id from the app name; later calls return that same string.
        if (sessionId == null) {
            sessionId = IdCreator.createId(getAppName());
        }
        return sessionId;
    }

    public static boolean isCurrentFileIsMap() {
        // The length check covers an empty list, where imageIndex 0 has no entry.
        return images != null && images.length > imageIndex && Util.isMapFile(images[imageIndex]);
    }

    public static boolean isCurrentFileIsDir() {
        return images != null && images.length > imageIndex && images[imageIndex].isDirectory();
    }

    public static void main(String[] args) {
        // Must come first, because the lines below read prop.
        loadProp();
        // Settings read before any dialog has set them
        if (prop.getProperty("PosMapEncoding") == null) {
            // Stores the default so that a dialog reading this key finds a value.
            prop.setProperty("PosMapEncoding", Encoding.defaultEncoding);
        }
        Util.setMapFileName(prop.getProperty("PosMapFile", Util.MAP_FILENAME));
        PositionArea.setColorRGB(Util.getRGB("PosMapColorAreas"));
        PositionView.setColorRGB(Util.getRGB("PosMapColorViews"));
        RouteLine.setColorRGB(Util.getRGB("PosMapColorXYRoute"));
        // Folder order: the first command-line argument, then the folder saved at the last exit,
        // then the user's home.
        String path = (args.length > 0) ? args[0] : prop.getProperty("JCapFolder", System.getProperty("user.home"));
        JCap jcap = new JCap();
        // Runs before the frame is shown, so a bad path gives its warning early and leaves images
        // empty.
        jcap.openFolder(path);
        jcap.setVisible(true);
    }

    public JCap() {
        setTitle(getAppName());
        setIconImage(new ImageIcon(getClass().getResource("/images/icon.gif")).getImage());
        positionMap = new PositionMap(this);
        // Path field and folder chooser
        JPanel panelPath = new JPanel(new BorderLayout());
        panelPath.add(new JLabel("Folder: "), BorderLayout.WEST);
        panelPath.add(textPath, BorderLayout.CENTER);
        // Pressing Enter in the path field fires the "open" command with the typed text.
        textPath.setActionCommand("open");
        textPath.addActionListener(this);
        panelPath.add(createButton("...", "choose"), BorderLayout.EAST);
        // Photo and description
        textDescription.setLineWrap(true);
        textDescription.setWrapStyleWord(true);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, imagePanel, new JScrollPane(textDescription));
        // The photo gets 80% of any extra height and the description 20%.
        split.setResizeWeight(0.8);
        imagePanel.setPreferredSize(new Dimension(400, 300));
        // Buttons
        JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panelButtons.add(createButton("|<", "first"));
        panelButtons.add(createButton("<", "previous"));
        panelButtons.add(createButton(">", "next"));
        panelButtons.add(createButton(">|", "last"));
        btnFilter.setActionCommand("filter");
        btnFilter.addActionListener(this);
        panelButtons.add(btnFilter);
        panelButtons.add(createButton("Position map", "positionMap"));
        panelButtons.add(createButton("Full size", "fullSize"));
        panelButtons.add(createButton("Fast access", "fastAccess"));
        getContentPane().add(panelPath, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(panelButtons, BorderLayout.SOUTH);
        // Menu
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        JMenu menu = new JMenu("File");
        menuBar.add(menu);
        menu.add(createMenuItem("Open folder...", "choose"));
        menu.add(createMenuItem("Quit", "quit"));
        menu = new JMenu("Tools");
        menuBar.add(menu);
        menu.add(createMenuItem("Folder info...", "folderInfo"));
        menu.add(createMenuItem("Filter...", "filterPanel"));
        menu.add(createMenuItem("Encoding...", "encoding"));
        menu.add(createMenuItem("Index files...", "indexFiles"));
        menu.add(createMenuItem("jAlbum comments...", "jaComments"));
        menu.add(createMenuItem("Convert folder infos...", "convertFolderInfos"));
        menu.add(createMenuItem("Convert map infos...", "convertMapInfos"));
        menu.add(createMenuItem("Image server...", "imageServer"));
        // The default close is off so that closing the window runs closeWindow, which saves before
        // exiting.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        // Saved bounds are used when present; otherwise, for example, a first start opens at
        // 100,100 with size 800x600.
        setBounds(getInt("JCapX", 100), getInt("JCapY", 100), getInt("JCapW", 800), getInt("JCapH", 600));
    }

    private JButton createButton(String text, String command) {
        JButton button = new JButton(text);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    private JMenuItem createMenuItem(String text, String command) {
        JMenuItem menuItem = new JMenuItem(text);
        menuItem.setActionCommand(command);
        menuItem.addActionListener(this);
        return menuItem;
    }

    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if (command.equals("open")) {
            openFolder(textPath.getText());
        } else if (command.equals("choose")) {
            JFileChooser chooser = new JFileChooser(folder);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                openFolder(chooser.getSelectedFile().getAbsolutePath());
            }
        } else if (command.equals("first")) {
            getPreviousImage(true);
        } else if (command.equals("previous")) {
            getPreviousImage(false);
        } else if (command.equals("next")) {
            getNextImage(false);
        } else if (command.equals("last")) {
            getNextImage(true);
        } else if (command.equals("filter")) {
            // Switching the filter on may open the filter panel first, depending on the
            // PosMapShowFilter setting. The list is rebuilt either way, so switching it off brings
            // back every entry.
            if (btnFilter.isSelected() && Util.isPropValue("PosMapShowFilter", "1", true)) {
                showFilterPanel();
            }
            showFirstImage();
        } else if (command.equals("positionMap")) {
            showWindow(positionMap, "PosMapWindow", new Dimension(640, 480));
            // The map is refreshed to the current entry after it is shown.
            positionMap.updateImage();
        } else if (command.equals("fullSize")) {
            showFullSize();
        } else if (command.equals("fastAccess")) {
            if (fastAccessPanel == null) {
                fastAccessPanel = new FastAccessPanel(this);
            } else {
                // An existing panel is only re-initialised rather than created again.
                fastAccessPanel.init();
            }
            showWindow(fastAccessPanel, "PosMapFastAccess", null);
        } else if (command.equals("folderInfo")) {
            if (folderInfoPanel != null) {
                // Any earlier folder info window is closed before a fresh one replaces it.
                folderInfoPanel.closeWindow();
            }
            folderInfoPanel = new FolderInfoPanel(this);
            showWindow(folderInfoPanel, "PosMapFolderInfo", new Dimension(400, 300));
        } else if (command.equals("filterPanel")) {
            showFilterPanel();
        } else if (command.equals("encoding")) {
            showWindow(new EncodingPanel(this), "PosMapEncoding", null);
        } else if (command.equals("indexFiles")) {
            showWindow(new IndexFilePanel(this), "IndProp", null);
        } else if (command.equals("jaComments")) {
            showWindow(new ConvertJACommentsPanel(this), "CnvJAComments", null);
        } else if (command.equals("convertFolderInfos")) {
            showWindow(new ConvertFolderInfoPanel(this), "CnvFolderInfos", null);
        } else if (command.equals("convertMapInfos")) {
            showWindow(new ConvertMapInfoPanel(this), "CnvMapInfos", null);
        } else if (command.equals("imageServer")) {
            showWindow(new ImageServerPanel(this), "ImgServerProp", null);
        } else if (command.equals("quit")) {
            closeWindow();
        }
    }

    private void showFilterPanel() {
        if (filterPanel == null) {
            filterPanel = new FilterPanel(this);
        }
        showWindow(filterPanel, "PosMapFilterDialog", null);
    }

    /**
     * Shows the window at the bounds stored under key + X/Y/W/H; a missing size is the given one,
     * or the packed size when none is given.
     */
    private void showWindow(Window w, String key, Dimension size) {
        Point location = Util.getLocation(this, key + "X", key + "Y");
        // Packing comes first so that a null size can fall back to the packed size.
        w.pack();
        if (size == null) {
            size = w.getSize();
        }
        // A stored width or height wins; otherwise the given size or the packed size is used.
        w.setBounds(location.x, location.y, getInt(key + "W", size.width), getInt(key + "H", size.height));
        w.setVisible(true);
    }

    private static int getInt(String key, int defaultValue) {
        try {
            // A missing key gives null, and parseInt(null) throws NumberFormatException. So an
            // absent or non-numeric value returns defaultValue, for example 800 for "JCapW".
            return Integer.parseInt(prop.getProperty(key));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public String getTextPath() {
        return textPath.getText();
    }

    /**
     * Opens the given folder; a wrong path gives a warning and leaves the list as it is.
     */
    private void openFolder(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "The folder \"" + path + "\" does not exist.", "Wrong path", JOptionPane.WARNING_MESSAGE);
            // Puts the last valid folder back into the field, or clears it when none was opened
            // yet.
            textPath.setText((folder == null) ? "" : folder.getAbsolutePath());
            return;
        }
        // Stored as an absolute path, so a relative argument is saved in its full form.
        folder = dir.getAbsoluteFile();
        textPath.setText(folder.getAbsolutePath());
        showFirstImage();
    }

    /**
     * Builds the entries of the open folder and shows the first one.
     */
    public void showFirstImage() {
        // Must run while the old images and imageIndex still point at the entry being left,
        // because the list is replaced below.
        leaveImage();
        List list = new ArrayList();
        // listFiles returns null when the folder cannot be read, which leaves an empty list.
        File[] files = (folder == null) ? null : folder.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Keeps subfolders and supported files, but drops map and thm files.
                if (files[i].isDirectory() || (Util.isSupportedFileType(files[i].getName())
                        && !Util.isMapFile(files[i]) && !Util.isThmFile(files[i]))) {
                    list.add(files[i]);
                }
            }
        }
        Util.dirsToMaps(list);
        // Sorted after Util.dirsToMaps has processed the list, so the filter and the index work on
        // the sorted order.
        Collections.sort(list, new ImgDirComparator());
        if (btnFilter.isSelected()) {
            // The album file of the folder is read as lines; each line is a name that
            // isFilterMatch looks up.
            List albumFiles = Arrays.asList(Util.readFile(new File(folder, Util.ALBUMFILES_FILENAME), "\n").split("\n"));
            // Walks backwards so that remove(i) does not shift entries that are still unchecked.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!isFilterMatch((File) list.get(i), albumFiles)) {
                    list.remove(i);
                }
            }
        }
        images = (File[]) list.toArray(new File[list.size()]);
        // Called even for an empty list; showImage then shows no photo and a blank description.
        showImage(0);
    }

    /**
     * All criteria of the FilterPanel together: a criterion ticked as "exists" alone keeps the
     * entries that have it, "absent" alone those that lack it, both or neither ignores it.
     */
    private boolean isFilterMatch(File file, List albumFiles) {
        // Index i here belongs to the settings PosMapExists(i+1) and PosMapAbsent(i+1): 1 album
        // list, 2 mapInfo, 3 caption, 4 keywords, 5 description. A map file is looked up in the
        // album list by its folder's name.
        boolean[] has = new boolean[] {
            albumFiles.contains(Util.isMapFile(file) ? file.getParentFile().getName() : file.getName()),
            Util.getMapInfoFile(file).exists(),
            Util.getCaptionFile(file).exists(),
            Util.getKeywordsFile(file).exists(),
            Util.getDescriptionFile(file).exists()};
        for (int i = 0; i < has.length; i++) {
            boolean exists = Util.isPropValue("PosMapExists" + (i + 1), "1", false);
            boolean absent = Util.isPropValue("PosMapAbsent" + (i + 1), "1", false);
            // Example: exists ticked and absent not gives exists=true, so an entry without a
            // description file (has[4]=false) is dropped. When exists equals absent, the criterion
            // is skipped.
            if (exists != absent && has[i] != exists) {
                return false;
            }
        }
        return true;
    }

    public void getNextImage(boolean toEnd) {
        // Does nothing on the last entry or on an empty list, where images.length - 1 is -1.
        if (imageIndex < images.length - 1) {
            getImage(toEnd ? images.length - 1 : imageIndex + 1);
        }
    }

    public void getPreviousImage(boolean toStart) {
        if (imageIndex > 0) {
            getImage(toStart ? 0 : imageIndex - 1);
        }
    }

    public void getImage(int n) {
        leaveImage();
        showImage(n);
    }

    /**
     * Saves the description and the position of the entry being left.
     */
    private void leaveImage() {
        // Skipped when no entry is shown, so nothing is saved for an empty list.
        if (images.length > imageIndex) {
            saveDescription();
            // a hidden map keeps the points of the list it last showed
            if (positionMap.isVisible()) {
                positionMap.saveOrDelete();
            }
        }
    }

    private void saveDescription() {
        // Writes only when the text differs from what was loaded. Clearing the text deletes the
        // description file instead of saving an empty one.
        if (images.length > imageIndex && !textDescription.getText().equals(loadedDescription)) {
            File file = Util.getDescriptionFile(images[imageIndex]);
            if (textDescription.getText().length() == 0) {
                Util.deleteFile(file);
            } else {
                Util.saveFile(file, textDescription.getText());
            }
            // Keeps a second call, such as from storeSettings, from writing the same text again.
            loadedDescription = textDescription.getText();
        }
    }

    private void showImage(int n) {
        // The index and a blank state are set first, so an empty list or a failing load still
        // leaves a consistent view.
        imageIndex = n;
        imagePanel.clearErrorMess();
        imagePanel.setImage(null);
        loadedDescription = "";
        setTitle(getAppName());
        if (images.length > n) {
            // Throwable is caught, so an error raised while loading, for example running out of
            // memory, shows as a message in the panel instead of stopping the view.
            try {
                imagePanel.setImage(Util.loadImage(images[n]));
            } catch (Throwable ex) {
                imagePanel.fillErrorMess(ex.toString());
                imagePanel.repaint();
            }
            loadedDescription = Util.readFile(Util.getDescriptionFile(images[n]));
            // For example, n=2 of 10 entries named a.jpg gives "JCapPM - a.jpg (3/10)".
            setTitle(getAppName() + " - " + images[n].getName() + " (" + (n + 1) + "/" + images.length + ")");
        }
        textDescription.setText(loadedDescription);
        // Only windows that are open are refreshed; hidden ones update when they are shown again.
        if (positionMap.isVisible()) {
            positionMap.updateImage();
        }
        if (fullSizeFrame != null && fullSizeFrame.isShowing()) {
            fullSizeFrame.loadPhoto();
        }
        if (fastAccessPanel != null && fastAccessPanel.isShowing()) {
            fastAccessPanel.init();
        }
        if (folderInfoPanel != null && folderInfoPanel.isDisplayable()) {
            folderInfoPanel.setLoadButtonText();
        }
    }

    public void showFullSize() {
        if (fullSizeFrame == null) {
            fullSizeFrame = new FullSizeFrame();
        } else {
            fullSizeFrame.loadPhoto();
        }
        fullSizeFrame.setVisible(true);
    }

    /**
     * Writes the view last reported by Google Earth into the mapInfo file of the entry index:
     * the centre as a point, the view's corners as an area, or the centre with the north-west and
     * north-east corners as a line of view.
     */
    public boolean geoTagImage(int index, int mode, double lon, double lat, double west, double south,
            double east, double north, String range, String tilt, String heading) {
        // An index outside the current list is rejected before any file is touched.
        if (images == null || index < 0 || index >= images.length) {
            return false;
        }
        // In area mode the first point is the north-west corner and the second the south-east
        // corner. Otherwise the first point is the centre, and the second is the north-west corner
        // that starts the line of view.
        boolean isArea = (mode == FastAccessPanel.MODE_AREA);
        Latitude lat1 = Latitude.getInstance(isArea ? north : lat);
        Longitude lon1 = Longitude.getInstance(isArea ? west : lon);
        Latitude lat2 = Latitude.getInstance(isArea ? south : north);
        Longitude lon2 = Longitude.getInstance(isArea ? east : west);
        Longitude lonV2 = Longitude.getInstance(east);
        // Any null coordinate returns false before the file is read. East is checked in every
        // mode, so a bad east value also rejects a plain point tag.
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null || lonV2 == null) {
            return false;
        }
        File file = Util.getMapInfoFile(images[index]);
        Properties mapInfos = new Properties();
        try {
            // An existing file is loaded first, so keys this method does not set survive the
            // rewrite.
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                mapInfos.load(in);
                in.close();
            }
            // Clears the second-point keys of both area and line mode, so a point tag written
            // after an area or a line leaves none of the old corners behind.
            String[] keys = {"lon2", "lat2", "lonV", "latV", "lonV2", "latV2"};
            for (int i = 0; i < keys.length; i++) {
                mapInfos.remove(keys[i]);
            }
            mapInfos.setProperty("lon", lon1.getDDDMMSSc());
            mapInfos.setProperty("lat", lat1.getDDMMSSc());
            if (isArea) {
                mapInfos.setProperty("lon2", lon2.getDDDMMSSc());
                mapInfos.setProperty("lat2", lat2.getDDMMSSc());
            } else if (mode == FastAccessPanel.MODE_LINE) {
                mapInfos.setProperty("lonV", lon2.getDDDMMSSc());
                mapInfos.setProperty("latV", lat2.getDDMMSSc());
                mapInfos.setProperty("lonV2", lonV2.getDDDMMSSc());
                // The line of view runs along the north edge, from north-west to north-east, so
                // both ends use lat2.
                mapInfos.setProperty("latV2", lat2.getDDMMSSc());
            }
            // Range, tilt and heading are written in every mode.
            mapInfos.setProperty("gmRange", range);
            mapInfos.setProperty("gmTilt", tilt);
            mapInfos.setProperty("gmHeading", heading);
            FileOutputStream out = new FileOutputStream(file);
            mapInfos.store(out, "mapInfos");
            out.close();
        } catch (IOException ex) {
            // A read or write failure is only logged, and the caller gets false.
            System.out.println("Exception in JCap.geoTagImage: " + ex.toString());
            return false;
        }
        return true;
    }

    private static File getPropFile() {
        return new File(System.getProperty("user.home"), "JCapPM.properties");
    }

    private static void loadProp() {
        // A fresh Properties replaces any earlier contents, so the file's values are not merged
        // with old ones.
        prop = new Properties();
        try {
            FileInputStream in = new FileInputStream(getPropFile());
            prop.load(in);
            in.close();
        } catch (IOException ex) {
            // a first start has no settings yet
        }
    }

    /**
     * Saves the description, closes the position map and the fast access window, stops the geotag
     * server and stores the window bounds, the folder and all settings.
     */
    void storeSettings() {
        // Saved first, while the current entry is still valid. The map window is closed here but
        // its points are not saved by this method.
        saveDescription();
        positionMap.closeWindow();
        if (fastAccessPanel != null) {
            fastAccessPanel.closeWindow();
            fastAccessPanel.stopServer();
            // the server hands its delete of the geotagger node over to Google Earth before it stops
            while (fastAccessPanel.isServerRunning()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        Rectangle r = getBounds();
        Util.saveWindowPosition("JCapX", "JCapY", r);
        prop.setProperty("JCapW", "" + r.width);
        prop.setProperty("JCapH", "" + r.height);
        // The folder is saved only when one was opened, so a start without a valid folder keeps
        // the earlier value.
        if (folder != null) {
            prop.setProperty("JCapFolder", folder.getAbsolutePath());
        }
        try {
            FileOutputStream out = new FileOutputStream(getPropFile());
            prop.store(out, getAppName());
            out.close();
        } catch (IOException ex) {
            // A save failure only warns; closeWindow still exits afterwards, so those settings are
            // lost.
            JOptionPane.showMessageDialog(this, "The settings could not be saved: " + ex.getMessage(), "Save error", JOptionPane.WARNING_MESSAGE);
        }
    }

    public void closeWindow() {
        storeSettings();
        // Ends the whole process, including every other window.
        System.exit(0);
    }
}
