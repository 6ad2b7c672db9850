package com.lorleria.jcap;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;
import com.lorleria.jcap.geo.MapLonLat;
import com.lorleria.jcap.geo.NauticalMile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * The class PositionMap is responsible for the information and interaction
 * with the user. It generates and shows a dialog panel with image, map, menu,
 * contextmenu, tooltip, label, cursor momvements, interactions, appearence ...
 * Depending on settings it shows one optional map and markers for the current
 * position of the actual image together with all other available positions
 * with correspondent image displayed during key or button actions.
 */
public class PositionMap extends JFrame implements Closable, ComponentListener {

    private JPanel panelMain = new JPanel(new BorderLayout());
    private JTextArea labelCurrentMap = new JTextArea(new StringBuffer("\"")
                                                  .append(Util.getMapFileName())
                                                  .append("\" not found: change map file name in Options (Ctrl+O)")
                                                  .toString());
    private MapLabel mapPanel = new MapLabel();
    private OptionPanel optionPanel = null;
    private HelpPanel helpPanel = null;
    private GPSInfoPanel gpsInfoPanel = null;
    private AboutPanel aboutPanel = null;
    private MapDownloadPanel mapDownloadPanel = null;
    private LayeredPaneListener layeredPaneListener = null;
    // Layers of the maps
    protected   JLayeredPane layeredPane = new JLayeredPane();
    protected   JLayeredPane pointsPane  = new JLayeredPane();
    protected   JLayeredPane areasPane   = new JLayeredPane();
    protected   JLayeredPane viewsPane   = new JLayeredPane();
    protected   JLayeredPane routePane   = new JLayeredPane();
    // Scrollpanel shows map with all needed objects
    private JScrollPane scrollPane = new JScrollPane(layeredPane);

    private Image mapImage = null;
    /**
     * Both are 0 while no map is loaded. The pane sizes, the cursor lines, isOnMap and the route
     * all use these values.
     */
    private int mapImageWidth;
    private int mapImageHeight;
    // Points symbols
    private ImageIcon imageIconCurrent = new ImageIcon(getClass().getResource("/images/pointNow.gif"));
    private ImageIcon imageIconCursor = new ImageIcon(getClass().getResource("/images/point.gif"));
    private ImageIcon imageIconAll = new ImageIcon(getClass().getResource("/images/pointAll.gif"));
    private ImageIcon imageIconMulti = new ImageIcon(getClass().getResource("/images/pointMulti.gif"));
    protected ImageIcon imageIconRef = new ImageIcon(getClass().getResource("/images/pointRef.gif"));
    // Lines through current cursor position
    private   JLabel cursorLineX = null;
    private   JLabel cursorLineY = null;
    // Points, areas and views of all images within the current folder with a position
    protected PositionPoint[] currentPoints = null;
    // Area with cursor on drawing mode
    private PositionArea cursorArea = null;
    // Views with cursor on drawing mode
    private PositionView cursorView = null;
    // Cursor point on axe crossing
    protected RefPoint cursorPoint = null;
    // Reference point on the map
    protected RefPoint refPoint = null;
    // Last x and y position on drawing mode; getImage actions
    protected int lastX = 0;
    protected int lastY = 0;
    // Switch for getting distance between cursor and position point
    private boolean distMode = false;
    // Some menu items needing to be activated/desactivated
    private JMenuItem convXYmenuItem = null;
    private JMenuItem convLLmenuItem = null;
    private JMenuItem gpsInfoMenuItem = null;
    // Contains reference point, distance and and model used
    protected MapLonLat mapLonLat = new MapLonLat();
    // Route view on the map
    protected RouteLine xyRoute = new RouteLine(0, 0);
    // Contextmenu offers additional methods
    protected ContextMenu contextMenu = null;
    // Reference to the class JCap
    public static JCap jcap = null;

    public PositionMap(JCap _jcap) {
        super();
        jcap = _jcap;
        // Static back-references, so the most recently built map is the one all points and route
        // points report to.
        PositionPoint.pm = this;
        RoutePoint.pm = this;
        contextMenu = new ContextMenu(jcap);
        getContentPane().add(panelMain);
        setTitle("Position map");
        setIconImage(new ImageIcon(getClass().getResource("/images/icon.gif")).getImage());
        // Initialisation of the cursor point
        cursorPoint = new RefPoint(-1, -1);
        // The cursor starts hidden off the map at -1/-1. Actions that need it check isVisible and
        // isPoint.
        cursorPoint.setIcon(imageIconCursor);
        cursorPoint.setVisible(false);
        // Initialisation of the cursor area
        cursorArea = new PositionArea();
        // Initialisation of the cursor view
        cursorView = new PositionView(new PositionLine(), new PositionLine());
        // Initialisation of the reference point
        refPoint = new RefPoint(-1, -1);
        // Init of the X-cursor line
        cursorLineX = new JLabel();
        // The map size is still 0 here. The lines, panes and layered pane get their real sizes in
        // updateCursorLines and showMapImage.
        cursorLineX.setBounds(mapImageWidth / 2, 0, 1, mapImageHeight);
        cursorLineX.setOpaque(true);
        cursorLineX.setBackground(Color.RED);
        // Init of the Y-cursor line
        cursorLineY = new JLabel();
        cursorLineY.setBounds(0, mapImageHeight / 2, mapImageWidth, 1);
        cursorLineY.setOpaque(true);
        cursorLineY.setBackground(Color.RED);
        // Prepare layered pane
        layeredPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
        // Init of the layered pane listener
        layeredPaneListener = new LayeredPaneListener(contextMenu);
        // Add listener and keyListener to the layered pane
        layeredPane.addMouseListener(layeredPaneListener);
        layeredPane.addMouseMotionListener(layeredPaneListener);
        layeredPane.addKeyListener(layeredPaneListener);
        // Let layeredPane get focus so that key listener works
        layeredPane.setFocusable(true);
        // Add lines to the right layer
        layeredPane.add(cursorLineX, JLayeredPane.DEFAULT_LAYER, 0);
        // Within one layer, position 0 is painted topmost. The cursor lines at 0 and 1 are drawn
        // over everything, the point, area, view and route panes lie below the cursor items, and
        // the map panel at position 10 lies underneath all. updateRefPoint re-adds the reference
        // point at the same position 5.
        layeredPane.add(cursorLineY, JLayeredPane.DEFAULT_LAYER, 1);
        // Add cursor point to the right layer
        layeredPane.add(cursorPoint, JLayeredPane.DEFAULT_LAYER, 2);
        // Add cursor area to the right layer
        layeredPane.add(cursorArea, JLayeredPane.DEFAULT_LAYER, 3);
        // Add cursor view to the right layer
        layeredPane.add(cursorView, JLayeredPane.DEFAULT_LAYER, 4);
        // Add ref point to the right layer
        layeredPane.add(refPoint, JLayeredPane.DEFAULT_LAYER, 5);
        // Add positions points pane to the right layer
        layeredPane.add(pointsPane, JLayeredPane.DEFAULT_LAYER, 6);
        // Add positions area pane to the right layer
        layeredPane.add(areasPane, JLayeredPane.DEFAULT_LAYER, 7);
        // Add positions view pane to the right layer
        layeredPane.add(viewsPane, JLayeredPane.DEFAULT_LAYER, 8);
        // Add xy route to the right layer
        layeredPane.add(routePane, JLayeredPane.DEFAULT_LAYER, 9);
        // Add map panel to the right layer
        layeredPane.add(mapPanel, JLayeredPane.DEFAULT_LAYER, 10);
        // Set layered 'panels' size
        areasPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
        // These bounds are still 0 × 0 here. showMapImage sets them again for each map.
        areasPane.setBounds(0, 0, mapImageWidth, mapImageHeight);
        viewsPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
        viewsPane.setBounds(0, 0, mapImageWidth, mapImageHeight);
        routePane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
        routePane.setBounds(0, 0, mapImageWidth, mapImageHeight);
        // Prepare scrollPane
        scrollPane.setWheelScrollingEnabled(true);
        panelMain.add(scrollPane, BorderLayout.CENTER);
        // Prepare label for showing current map name
        labelCurrentMap.setBorder(BorderFactory.createTitledBorder("Current map"));
        // A read-only text area, so that long paths wrap. Its background matches the frame.
        labelCurrentMap.setEditable(false);
        labelCurrentMap.setLineWrap(true);
        labelCurrentMap.setWrapStyleWord(false);
        labelCurrentMap.setBackground(getBackground());
        // Shows the start of the text.
        labelCurrentMap.setCaretPosition(0);
        panelMain.add(labelCurrentMap, BorderLayout.SOUTH);
        // Menu ********************************
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        // Settings menu ////////////
        JMenu menu = new JMenu("Settings");
        menu.setMnemonic(KeyEvent.VK_A);
        menuBar.add(menu);
        // Options menu item
        JMenuItem menuItem = new JMenuItem("Options");
        menuItem.setMnemonic(KeyEvent.VK_O);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showOptionPanel();
            }
        });
        menu.add(menuItem);
        menu.addSeparator();
        // Download map
        menuItem = new JMenuItem("Download map...");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                downloadMap();
            }
        });
        menu.add(menuItem);
        // Reference map point menu item
        menuItem = new JMenuItem("Set reference point...");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showLonLatPanel();
            }
        });
        menu.add(menuItem);
        // Reference map distance menu item
        menuItem = new JMenuItem("Set distance...");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                prepareDist();
            }
        });
        menu.add(menuItem);
        // Earth model menu item
        menuItem = new JMenuItem("Choose earth model...");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showModelPanel();
            }
        });
        menu.add(menuItem);
        menu.addSeparator();
        // Quit menu item
        menuItem = new JMenuItem("Quit");
        menuItem.setMnemonic(KeyEvent.VK_Q);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeWindow();
            }
        });
        menu.add(menuItem);
        // Meta menu ////////////
        menu = new JMenu("Metafile");
        menu.setMnemonic(KeyEvent.VK_T);
        menuBar.add(menu);
        // Convert x/y to lon/lat
        convXYmenuItem = new JMenuItem("Convert x/y to lon/lat");
        convXYmenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                convertXY2LonLat();
            }
        });
        menu.add(convXYmenuItem);
        // Calculate x/y out of lon/lat
        convLLmenuItem = new JMenuItem("Convert lon/lat to x/y");
        convLLmenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                convertLonLat2XY();
            }
        });
        menu.add(convLLmenuItem);
        menu.addSeparator();
        // Import tracklog
        menuItem = new JMenuItem("Import tracklog file...");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showTracklogPanel();
            }
        });
        menu.add(menuItem);
        // Import gps exifs
        menuItem = new JMenuItem("Import GPS exif datas");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importGPSExif();
            }
        });
        menu.add(menuItem);
        menu.addSeparator();
        // Backup meta files
        menuItem = new JMenuItem("Backup mapInfo files");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                backup();
            }
        });
        menu.add(menuItem);
        // Restore meta files
        menuItem = new JMenuItem("Restore mapInfo files");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                restore();
            }
        });
        menu.add(menuItem);
        // Info menu ////////////
        menu = new JMenu("Info");
        menu.setMnemonic(KeyEvent.VK_I);
        menuBar.add(menu);
        // Mark same positions menu item
        menuItem = new JMenuItem("Mark same positions");
        menuItem.setMnemonic(KeyEvent.VK_M);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                markMultipoints();
            }
        });
        menu.add(menuItem);
        // Show gps info panel
        gpsInfoMenuItem = new JMenuItem("Show GPS info");
        gpsInfoMenuItem.setMnemonic(KeyEvent.VK_G);
        gpsInfoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK));
        gpsInfoMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showInfoPanel();
            }
        });
        menu.add(gpsInfoMenuItem);
        // Help menu item
        menuItem = new JMenuItem("Help");
        menuItem.setMnemonic(KeyEvent.VK_H);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showHelpPanel();
            }
        });
        menu.add(menuItem);
        menu.addSeparator();
        // About menu item
        menuItem = new JMenuItem("About");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showAboutPanel();
            }
        });
        menu.add(menuItem);
        // end menu ************************
        // Define window listener
        addWindowListener(new WindowListener() {
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowOpened(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });
        WindowCloser.registerForClosingOnEscapeKey(this, getRootPane());
        addComponentListener(this);
        panelMain.validate();
        validate();
    }

    /**
     * Shows download map dialog panel
     */
    private void downloadMap() {
        // A visible dialog only gets the focus. A hidden one is closed and replaced by a new
        // instance.
        if (mapDownloadPanel != null) {
            if (mapDownloadPanel.isVisible()) {
                mapDownloadPanel.requestFocus();
                return;
            }
            mapDownloadPanel.closeWindow();
        }
        mapDownloadPanel = new MapDownloadPanel(this);
        Point location = Util.getLocation(this, "PosMapDownloadMapX", "PosMapDownloadMapY");
        mapDownloadPanel.setLocation(location.x, location.y);
        mapDownloadPanel.pack();
        mapDownloadPanel.setVisible(true);
    }

    /**
     * Shows the tracklog dialog panel
     */
    public void showTracklogPanel() {
        TracklogPanel tracklogPanel = new TracklogPanel(this);
        Point location = Util.getLocation(this, "PosMapTracklogX", "PosMapTracklogY");
        tracklogPanel.setLocation(location.x, location.y);
        tracklogPanel.pack();
        tracklogPanel.setVisible(true);
    }

    /**
     * Shows the dialog panel for setting lon/lat of the reference point
     * at the position of the cursor point.
     */
    public void showLonLatPanel() {
        // Cursor point must be set first
        if (cursorPoint.isVisible() && cursorPoint.isPoint()) {
            // Reached only with a placed and visible cursor point, since the reference point is
            // set at its position.
            LonLatPanel lonLatPanel = new LonLatPanel(this);
            Point location = Util.getLocation(this, "PosMapLonLatX", "PosMapLonLatY");
            lonLatPanel.setLocation(location.x, location.y);
            lonLatPanel.pack();
            lonLatPanel.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Please set first the cursor point anywhere on the map!", "Cursor point not yet set", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Switches to distance mode: the next click on the map opens the
     * distance dialog
     * @see #showDistPanel
     */
    public void prepareDist() {
        // Cursor point must be set first
        if (cursorPoint.isVisible() && cursorPoint.isPoint()) {
            // While distance mode is on, the next release on the map or click on a point opens the
            // distance dialog instead of moving the cursor. The context menu is suppressed
            // meanwhile.
            distMode = true;
            // If property is set then show a short explanation
            if (Util.isPropValue("PosMapShowDistInfo", "1", true)) {
                JOptionPane.showMessageDialog(this, "Click on the map in order to set the distance between the cursor point (red point) and the cross-hair.", "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please set first the cursor point anywhere on the map!", "Cursor point not yet set", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Shows the distance dialog panel
     */
    public void showDistPanel() {
        // Cursor point must be set first
        if (cursorPoint.isVisible() && cursorPoint.isPoint()) {
            DistPanel distPanel = new DistPanel(this);
            Point location = Util.getLocation(this, "PosMapDistX", "PosMapDistY");
            distPanel.setLocation(location.x, location.y);
            distPanel.pack();
            distPanel.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Please set first the cursor point anywhere on the map!", "Cursor point not yet set", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Displays the options dialog panel
     */
    public void showOptionPanel() {
        // Same rule as for the download dialog: focus if visible, otherwise rebuild.
        if (optionPanel != null) {
            if (optionPanel.isVisible()) {
                optionPanel.requestFocus();
                return;
            }
            optionPanel.closeWindow();
        }
        optionPanel = new OptionPanel(this);
        Point location = Util.getLocation(this, "PosMapOptionX", "PosMapOptionY");
        optionPanel.setLocation(location.x, location.y);
        optionPanel.pack();
        optionPanel.setVisible(true);
    }

    /**
     * Shows the help dialog panel
     */
    public void showHelpPanel() {
        // The help dialog is built once and reused, and so are the info and about dialogs.
        if (helpPanel == null) {
            helpPanel = new HelpPanel(this);
            Point location = Util.getLocation(this, "PosMapHelpX", "PosMapHelpY");
            helpPanel.setLocation(location.x, location.y);
            helpPanel.pack();
            helpPanel.setVisible(true);
        } else {
            helpPanel.setVisible(true);
            helpPanel.requestFocus();
        }
    }

    /**
     * Shows the info dialog panel showing the GPS data
     */
    public void showInfoPanel() {
        if (gpsInfoPanel == null) {
            gpsInfoPanel = new GPSInfoPanel(this);
            Point location = Util.getLocation(this, "PosMapGPSInfoX", "PosMapGPSInfoY");
            gpsInfoPanel.setLocation(location.x, location.y);
            gpsInfoPanel.pack();
            gpsInfoPanel.setVisible(true);
        } else {
            gpsInfoPanel.setVisible(true);
            gpsInfoPanel.requestFocus();
        }
    }

    /**
     * Shows the dialog panel containing the possible models for calculation
     * and transformation of points.
     */
    public void showModelPanel() {
        // Map must be shown first
        if (scrollPane.isVisible()) {
            // Needs a loaded map, signalled by the visible scrollPane.
            ModelPanel modelPanel = new ModelPanel(this);
            Point location = Util.getLocation(this, "PosMapModelX", "PosMapModelY");
            modelPanel.setLocation(location.x, location.y);
            modelPanel.pack();
            modelPanel.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Please choose first a file representing the map (see Options)!", "Map not yet set", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Shows the about dialog panel
     */
    public void showAboutPanel() {
        if (aboutPanel == null) {
            aboutPanel = new AboutPanel(this);
            Point location = Util.getLocation(this, "PosMapAboutX", "PosMapAboutY");
            aboutPanel.setLocation(location.x, location.y);
            aboutPanel.pack();
            aboutPanel.setVisible(true);
        } else {
            aboutPanel.setVisible(true);
            aboutPanel.requestFocus();
        }
    }

    /**
     * Shows the whole map with all its components in the right layer
     */
    private void showMapImage() {
        // Every pane gets the map's size and is anchored at 0/0, so that all of them share the
        // map's pixel coordinates.
        if (mapImage != null) {
            // Prepare the panes of the right layer
            routePane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            routePane.setBounds(0, 0, mapImageWidth, mapImageHeight);
            viewsPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            viewsPane.setBounds(0, 0, mapImageWidth, mapImageHeight);
            areasPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            areasPane.setBounds(0, 0, mapImageWidth, mapImageHeight);
            pointsPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            pointsPane.setBounds(0, 0, mapImageWidth, mapImageHeight);
            // Set new data for the scroll panel
            scrollPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            scrollPane.setBounds(0, 0, mapImageWidth, mapImageHeight);
            // Set new data for the layered pane
            layeredPane.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            layeredPane.setBounds(0, 0, mapImageWidth, mapImageHeight);
            layeredPane.setFocusable(true);
            // And finally set the map
            mapPanel.setImage(mapImage);
            mapPanel.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            mapPanel.setBounds(0, 0, mapImageWidth, mapImageHeight);
            // And repaint the map panel
            mapPanel.validate();
            mapPanel.repaint();
            // Update scroll panel
            scrollPane.setVisible(true);
            // Update main panel
            panelMain.setPreferredSize(new Dimension(mapImageWidth, mapImageHeight));
            panelMain.setBounds(0, 0, mapImageWidth, mapImageHeight);
            panelMain.validate();
            panelMain.repaint();
        } else {
            // scrollPane visibility serves as the "map is loaded" flag. showModelPanel, isOkToSave
            // and isOkToDelete all test it.
            mapPanel.setImage(null);
            scrollPane.setVisible(false);
        }
    }

    /**
     * Gets correspondent map from folder of current image and loads its
     * map infos
     */
    private void setMapImage() {
        // Map information
        mapLonLat = new MapLonLat();
        // Reset width and height
        mapImage = null;
        // Clears the previous folder's map first, so that a folder without a map leaves no stale
        // image, size or calibration. The label keeps its "not found" text until a map file is
        // found.
        mapImageWidth = 0;
        mapImageHeight = 0;
        // Update the label showing map path
        labelCurrentMap.setText(new StringBuffer().append("\"").append(Util.getMapFileName()).append("\" not found: change map file name in Options (Ctrl+O)").toString());
        // If no images available then return
        if (jcap.images != null && jcap.images.length > 0) {
            try {
                // Folder of the image; if the current file is a map then take its parent folder
                File f = jcap.images[jcap.imageIndex].getParentFile();
                // When the shown file is itself a map, the image folder is one level higher. The
                // same rule is used by backup and restore.
                if (jcap.isCurrentFileIsMap()) {
                    f = f.getParentFile();
                }
                // Find map files in the folder
                File[] fl = f.listFiles(Util.MAPFILEFILTER);
                // Only the first map file found is used. File.listFiles gives no guaranteed order,
                // so with several map files the choice may vary.
                if (fl != null && fl.length > 0) {
                    // We take only the first found map
                    mapImage = Toolkit.getDefaultToolkit().createImage(fl[0].getAbsolutePath());
                    // And detect its appearence
                    ImageIcon ii = new ImageIcon(mapImage);
                    // Going through ImageIcon waits until the image is loaded, so the width and
                    // height are known here and not still pending.
                    mapImageWidth = ii.getIconWidth();
                    mapImageHeight = ii.getIconHeight();
                    mapImage = ii.getImage();
                    // Set the name of the map in the label
                    labelCurrentMap.setText(fl[0].getAbsolutePath());
                    // And load the info for the corresponding map
                    loadMapInfos(f);
                }
            } catch (Exception ex) {
                // Any failure, for instance an image index outside the array, leaves the map
                // unset. scrollPane is then hidden by showMapImage.
                System.out.println(new StringBuffer().append("Exception in PositionMap.setMapImage: ").append(ex.toString()).toString());
            }
        }
    }

    /**
     * Builds all components plus the map.
     */
    public void updateImage() {
        // Order matters. The map and its size must be known before the route, the reference point
        // and the panes use them. The points must be built before the current point is marked and
        // raised. The cursor may follow the current point, so it comes after them, and the frame
        // is shrunk last, once the map size is known.
        setMapImage();
        showMapImage();
        updateXYRoute();
        updateRefPoint();
        updateCurrentPoints();
        updateCurrentPoint();
        updateCursorPoint();
        resizeFrame(this);
    }

    /**
     * Shows all position points with the correspondent id number in the
     * standard output. Needed for debugging.
     */
    private void printCurrentPoints() {
        if (currentPoints == null) {
            System.out.println("printCurrentPoints is NULL");
            return;
        }
        for (int x = 0; x < currentPoints.length; x++) {
            System.out.println(new StringBuffer().append("printCurrentPoints :").append(x).append(" is:").append(currentPoints[x]).toString());
        }
    }

    /**
     * Updates the cursor point and cursor lines
     */
    public void updateCursorPoint() {
        // Verify property is true for displaying cursor at the same position than the current point
        if (Util.isPropValue("PosMapCrsCurrPos", "1", true)) {
            // If table is empty or position not set then set background points outside of map area
            if (currentPoints == null || currentPoints[jcap.imageIndex] == null) {
                // Without a stored point for the current image, the cursor is hidden off the map
                // and its area, view and lines are collapsed.
                cursorPoint.setVisible(false);
                cursorPoint.setLocation(-1, -1);
                cursorArea.resetArea(0, 0);
                cursorView.resetView(0, 0);
                updateCursorLines(0, 0);
            } else {
                // Change cursor location according to the current location
                setCursorPoint(currentPoints[jcap.imageIndex].getLocationX(), currentPoints[jcap.imageIndex].getLocationY());
            }
        } else {
            // When the cursor does not follow the current image, it stays put. Only the lines,
            // which depend on the map size, and the info panel are refreshed.
            updateCursorLines(cursorPoint.getLocationX(), cursorPoint.getLocationY());
            updateInfoPanel(cursorPoint.getLocationX(), cursorPoint.getLocationY());
        }
    }

    /**
     * Sets flags needed by popup masks for the current mouse and position
     */
    public void updateContextMenu() {
        // Area, line and save need a placed cursor point. The angle needs a line first. Delete
        // needs a stored point for the current image.
        if (cursorPoint.isPoint() && cursorPoint.isVisible()) {
            contextMenu.setMenuItemAreaEnabled(true);
            contextMenu.setMenuItemLineEnabled(true);
            contextMenu.setMenuItemAngleEnabled(cursorView.isLine());
            contextMenu.setMenuItemSaveEnabled(true);
        } else {
            contextMenu.setMenuItemAreaEnabled(false);
            contextMenu.setMenuItemLineEnabled(false);
            contextMenu.setMenuItemAngleEnabled(false);
            contextMenu.setMenuItemSaveEnabled(false);
        }
        contextMenu.setMenuItemDeleteEnabled(currentPoints != null && currentPoints[jcap.imageIndex] != null && currentPoints[jcap.imageIndex].isPoint());
    }

    /**
     * Updates the point representing the current image and puts it on top
     * if other points share its position.
     */
    public void updateCurrentPoint() {
        // Marks the current image's point. Among points sharing its position, the current one is
        // raised to the top.
        if (currentPoints != null && currentPoints[jcap.imageIndex] != null) { // Only a current Point is displayed
            PositionPoint pp = currentPoints[jcap.imageIndex];
            pp.setIcon(imageIconCurrent);
            for (int x = 0; x < currentPoints.length; x++) {
                if (pp.isSamePosition(currentPoints[x])) {
                    if (pp.getImageIndex() != currentPoints[x].getImageIndex()) {
                        // Put the current point on top
                        int level = pointsPane.getIndexOf(pp);
                        if (level > 0) {
                            PositionPoint top = (PositionPoint) pointsPane.getComponent(0);
                            pointsPane.remove(top);
                            pointsPane.add(pp, 0);
                            pointsPane.add(top, level);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Gets all current position points built in an array and calls showCurrentPoints()
     */
    protected void updateCurrentPoints() {
        setCurrentPoints();
        showCurrentPoints();
    }

    /**
     * Creates and fills an array with all found position points of the
     * current folder
     */
    private void setCurrentPoints() {
        // If no images available then return
        if (jcap.images != null && jcap.images.length > 0) {
            // currentPoints has the same length as jcap.images and is indexed by image index.
            // Entries stay null for images whose map info has no valid X/Y.
            currentPoints = new PositionPoint[jcap.images.length];
            for (int x = 0; x < currentPoints.length; x++) {
                currentPoints[x] = getPositionPoint(x);
            }
        } else {
            currentPoints = null;
        }
    }

    /**
     * Displays the points of the current array of positions on top of the layer
     */
    private void showCurrentPoints() {
        // Remove points only from their layers
        Component[] oldPoints = pointsPane.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
        // Only components in DEFAULT_LAYER are removed, each by its own index.
        for (int x = 0; x < oldPoints.length; x++) {
            pointsPane.remove(pointsPane.getIndexOf(oldPoints[x]));
        }
        // Remove areas only from their layer
        Component[] oldAreas = areasPane.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
        for (int x = 0; x < oldAreas.length; x++) {
            areasPane.remove(areasPane.getIndexOf(oldAreas[x]));
        }
        // Remove views only from their layer
        Component[] oldViews = viewsPane.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
        for (int x = 0; x < oldViews.length; x++) {
            viewsPane.remove(viewsPane.getIndexOf(oldViews[x]));
        }
        if (currentPoints != null) {
            for (int x = 0; x < currentPoints.length; x++) {
                if (currentPoints[x] != null && currentPoints[x].isPoint()) {
                    // add without an index puts each point at the bottom of DEFAULT_LAYER. Points
                    // of lower image indexes are therefore drawn above later ones, which is why
                    // updateCurrentPoint and gotoImage swap a chosen point to position 0.
                    pointsPane.add(currentPoints[x]);
                    if (currentPoints[x].isArea()) {
                        areasPane.add(currentPoints[x].getPositionArea());
                    }
                    if (currentPoints[x].isLine()) {
                        viewsPane.add(currentPoints[x].getPositionView());
                    }
                }
            }
        }
        // Set the layers visibility within the layered pane
        if (Util.isPropValue("PosMapShowAll", "1", true)) {
            // Areas and views can be hidden on their own, but only while points are shown.
            pointsPane.setVisible(true);
            areasPane.setVisible(Util.isPropValue("PosMapShowAreas", "1", true));
            viewsPane.setVisible(Util.isPropValue("PosMapShowViews", "1", true));
        } else {
            pointsPane.setVisible(false);
            areasPane.setVisible(false);
            viewsPane.setVisible(false);
        }
    }

    /**
     * (Re-)displays the reference point defined by the lon/lat values
     * of the map info.
     */
    public void updateRefPoint() {
        // Remove old reference point
        if (refPoint != null) {
            // The reference point is rebuilt each time and shown only when PosMapShowRef is 1 and
            // both reference coordinates exist.
            layeredPane.remove(refPoint);
        }
        refPoint = null;
        // Re-add reference point if wanted and available
        if (Util.isPropValue("PosMapShowRef", "1", true) && mapLonLat.getCLatitude() != null && mapLonLat.getCLongitude() != null) {
            refPoint = new RefPoint(mapLonLat.getCx(), mapLonLat.getCy());
            refPoint.setIcon(imageIconRef);
            refPoint.setToolTipText(new StringBuffer().append("[reference point] x:").append(mapLonLat.getCx()).append(" y:").append(mapLonLat.getCy()).append(" lon:").append(mapLonLat.getCLongitude().getDDDMMSSc()).append(" lat:").append(mapLonLat.getCLatitude().getDDMMSSc()).toString());
            // Re-added at position 5 to keep its place below the cursor items and above the point
            // panes.
            layeredPane.add(refPoint, JLayeredPane.DEFAULT_LAYER, 5);
        }
    }

    /**
     * Updates the route shown in the route pane planned by x/y coordinates
     * @see RouteLine
     * @see RoutePoint
     */
    public void updateXYRoute() {
        Component[] oldRoute = routePane.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
        for (int x = 0; x < oldRoute.length; x++) {
            routePane.remove(routePane.getIndexOf(oldRoute[x]));
        }
        if (xyRoute != null) {
            // The line is added before its points, so it lies above them within the pane.
            routePane.add(xyRoute);
            for (int x = 0; x < xyRoute.numberOfPoints(); x++) {
                routePane.add(xyRoute.getRoutePoint(x));
            }
        }
        if (Util.isPropValue("PosMapShowXYRoute", "1", false)) {
            routePane.setVisible(true);
        } else {
            routePane.setVisible(false);
        }
    }

    /**
     * Handles a click on a position point. In normal mode the image of a
     * multipoint is shown, or for the current image another image with the
     * same position is shown, or else the image of the point is shown and
     * the cursor is set. In distance mode the distance dialog is shown.
     */
    protected void gotoImage(PositionPoint pp, MouseEvent e) {
        // Temporare value for the coordinates
        boolean actionDone = false;
        // The event coordinates are relative to the clicked point component. Adding the point's
        // location and subtracting its icon offset turns them into map coordinates. For example,
        // location 100, offset 4 and a click at 6 inside the icon give lastX 102.
        lastX = pp.getLocationX() + e.getX() - pp.getLocationXOff();
        lastY = pp.getLocationY() + e.getY() - pp.getLocationYOff();
        //  Normal mode?
        if (!distMode) {
            // Get the image corresponding to the current multipoint
            if (pp.getIcon().equals(imageIconMulti) && jcap.imageIndex != pp.getImageIndex()) {
                // ImageIcon.equals is identity, so this matches only points given the shared
                // imageIconMulti instance by markMultipoints. For those points a click jumps to
                // their image.
                jcap.getImage(pp.getImageIndex());
                actionDone = true;
            } else if (jcap.imageIndex == pp.getImageIndex()) {
                // Look in case if there is another point on top of the current one
                int pos = -1;
                // Get next multipoint of this
                for (int x = jcap.imageIndex; x < currentPoints.length; x++) {
                    // Cycles through images stacked on the current image's position. The search
                    // goes forward from the current index, and the loop below wraps around from 0.
                    // The point itself is excluded by the image index comparison.
                    if (pp.isSamePosition(currentPoints[x])) {
                        if (pp.getImageIndex() != currentPoints[x].getImageIndex()) {
                            pos = x;
                            break;
                        }
                    }
                }
                // Get also this of a last image
                for (int x = 0; pos == -1 && x < pp.getImageIndex(); x++) {
                    // Wrap-around part of the search, run only when the forward search found
                    // nothing. It stops before the clicked point's own index.
                    if (pp.isSamePosition(currentPoints[x])) {
                        if (pp.getImageIndex() != currentPoints[x].getImageIndex()) {
                            pos = x;
                            break;
                        }
                    }
                }
                // If found then put this one on the display
                if (pos != -1) {
                    jcap.getImage(pos);
                    // Put the current point on top
                    int level = pointsPane.getIndexOf(currentPoints[pos]);
                    // Brings the newly shown image's point to the top of the stack, using the same
                    // swap as updateCurrentPoint.
                    if (level > 0) {
                        PositionPoint top = (PositionPoint) pointsPane.getComponent(0);
                        pointsPane.remove(top);
                        pointsPane.add(currentPoints[pos], 0);
                        pointsPane.add(top, level);
                    }
                    actionDone = true;
                }
            } else if (!actionDone && pp.getImageIndex() != -1) {
                // Check for jumping to the point's image if option says so
                if (Util.isPropValue("PosMapJump", "1", true)) {
                    jcap.getImage(pp.getImageIndex());
                }
                // Check for centering
                if (Util.isPropValue("PosMapCenter", "1", true)) {
                    // With centering on, the cursor snaps to the point's own location instead of
                    // the exact click position.
                    lastX = pp.getLocationX();
                    lastY = pp.getLocationY();
                }
                updateCursorTooltip(lastX, lastY);
                actionDone = false;
            }
        } else {
            // In distance mode a click on a point only ends the mode and opens the distance
            // dialog. The cursor point stays where it was.
            distMode = false;
            showDistPanel();
            actionDone = true;
        }
        if (!actionDone) {
            // Reached by a plain click on another image's point. The cursor moves to lastX/lastY,
            // which may have been snapped to the point above.
            setCursorPoint(lastX, lastY);
        }
    }

    /**
     * Marks all found points with the same location
     */
    public void markMultipoints() {
        // Each point sharing its position with another image's point gets the multipoint icon.
        // Icons are not reset here, and updateCurrentPoint overrides the icon of the current
        // image.
        if (currentPoints != null) {
            PositionPoint pp = null;
            for (int x = 0; x < currentPoints.length; x++) {
                pp = currentPoints[x];
                if (pp != null) {
                    for (int z = 0; z < currentPoints.length; z++) {
                        if (pp.isSamePosition(currentPoints[z])) {
                            if (pp.getImageIndex() != currentPoints[z].getImageIndex()) {
                                pp.setIcon(imageIconMulti);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets x,y position, area and view parameters if available in map info
     * file corresponding to the given index and returns position point.
     * @return position point
     * @see PositionPoint
     * @see PositionArea
     * @see PositionView
     */
    private PositionPoint getPositionPoint(int n) {
        PositionPoint result = null;
        if (jcap.images != null && jcap.images.length > n) {
            Properties mapInfos = new Properties();
            try {
                // Any failure to open or read the file, including a missing file, yields null for
                // this image.
                try (FileInputStream in = new FileInputStream(Util.getMapInfoFile(jcap.images[n]))) {
                    mapInfos.load(in);
                }
                try {
                    // Integer.parseInt(null) throws NumberFormatException, so a missing X or Y
                    // also gives no point.
                    int x = Integer.parseInt(mapInfos.getProperty("X"));
                    int y = Integer.parseInt(mapInfos.getProperty("Y"));
                    result = new PositionPoint(x, y, n);
                    // Try to set the area
                    try {
                        // The area is optional and needs both X2 and Y2.
                        int x2 = Integer.parseInt(mapInfos.getProperty("X2"));
                        int y2 = Integer.parseInt(mapInfos.getProperty("Y2"));
                        result.setArea(x2, y2);
                    } catch (NumberFormatException nfe) {
                    }
                    // Try to set the view
                    try {
                        int xv = Integer.parseInt(mapInfos.getProperty("XV"));
                        int yv = Integer.parseInt(mapInfos.getProperty("YV"));
                        result.setLine(xv, yv);
                        // Try to set the angle
                        try {
                            // The angle is read only inside the view block, so XV2/YV2 without
                            // XV/YV are ignored.
                            int xv2 = Integer.parseInt(mapInfos.getProperty("XV2"));
                            int yv2 = Integer.parseInt(mapInfos.getProperty("YV2"));
                            result.setAngle(xv2, yv2);
                        } catch (NumberFormatException nfe) {
                        }
                    } catch (NumberFormatException nfe) {
                    }
                } catch (NumberFormatException e) {
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Saves or deletes the current point.
     * A point is saved if the save option is set, else if "delete current
     * point" option is set then it is deleted
     */
    public void saveOrDelete() {
        if (currentPoints != null && currentPoints[jcap.imageIndex] != null) {
            // The current point loses its current-image icon before the save or delete.
            currentPoints[jcap.imageIndex].setIcon(imageIconAll);
        }
        if (isVisible()) {
            // Saving takes precedence. Deletion happens only when saving is off and PosMapDelete
            // is 1.
            if (Util.isPropValue("PosMapSave", "1", true)) {
                saveCurrentPosition();
            } else if (Util.isPropValue("PosMapDelete", "1", false)) {
                deleteCurrentPosition();
            }
        }
    }

    /**
     * Deletes the position of the current image if the map is shown
     * and if current image has a point
     */
    public void deleteCurrentPosition() {
        if (isOkToDelete()) {
            // The point is taken off the panes and out of the array before its map info file is
            // deleted.
            removePoint(jcap.imageIndex);
            deleteMapInfo();
        }
    }

    /**
     * Saves the cursor position as position of the current image if
     * something has changed
     */
     public void saveCurrentPosition() {
        if (isOkToSave()) {
            movePointToCursor(jcap.imageIndex);
            saveCurrentMapInfo();
        }
    }

    /**
     * Deletes the map info file of the current image
     */
    private void deleteMapInfo() {
        Util.deleteFile(getCurrentMapInfoFile());
    }

    /**
     * Gets the map info file corresponding to the image-file at current index
     * @return correspondent mapinfo-file
     */
    public File getCurrentMapInfoFile() {
        return Util.getMapInfoFile(jcap.images[jcap.imageIndex]);
    }

    /**
     * Saves the map info file (correspondent to the image) with the x/y
     * coordinates and, if the map is calibrated, the lon/lat values
     */
    private void saveCurrentMapInfo() {
        if (currentPoints != null && currentPoints[jcap.imageIndex] != null) {
            try {
                Properties mapInfos = new Properties();
                File file = getCurrentMapInfoFile();
                try {
                    // Existing keys are loaded so that entries other than the geometry survive. A
                    // missing file starts from empty properties. All eight geometry keys are then
                    // cleared, so a removed area, view or angle leaves nothing behind.
                    try (FileInputStream in = new FileInputStream(file)) {
                        mapInfos.load(in);
                    }
                } catch (FileNotFoundException fnfe) {
                }
                // Remove old infos
                mapInfos.remove("X");
                mapInfos.remove("Y");
                mapInfos.remove("X2");
                mapInfos.remove("Y2");
                mapInfos.remove("XV");
                mapInfos.remove("YV");
                mapInfos.remove("XV2");
                mapInfos.remove("YV2");
                // Set new infos if point is defined
                if (currentPoints[jcap.imageIndex].isPoint()) {
                    // Save as well the position
                    mapInfos.setProperty("X", new StringBuffer().append(currentPoints[jcap.imageIndex].getLocationX()).toString());
                    mapInfos.setProperty("Y", new StringBuffer().append(currentPoints[jcap.imageIndex].getLocationY()).toString());
                    // Check if area is defined
                    if (currentPoints[jcap.imageIndex].isArea()) {
                        mapInfos.setProperty("X2", new StringBuffer().append(currentPoints[jcap.imageIndex].getX2()).toString());
                        mapInfos.setProperty("Y2", new StringBuffer().append(currentPoints[jcap.imageIndex].getY2()).toString());
                    }
                    // Check if view is defined
                    if (currentPoints[jcap.imageIndex].isLine()) {
                        mapInfos.setProperty("XV", new StringBuffer().append(currentPoints[jcap.imageIndex].getXV()).toString());
                        mapInfos.setProperty("YV", new StringBuffer().append(currentPoints[jcap.imageIndex].getYV()).toString());
                        // Check if angle is defined
                        if (currentPoints[jcap.imageIndex].isAngle()) {
                            mapInfos.setProperty("XV2", new StringBuffer().append(currentPoints[jcap.imageIndex].getXV2()).toString());
                            mapInfos.setProperty("YV2", new StringBuffer().append(currentPoints[jcap.imageIndex].getYV2()).toString());
                        }
                    }
                }
                // Writes lon/lat only when the map is calibrated. Otherwise any lon/lat already in
                // the file is kept as it is.
                addLonLatProps(mapInfos, jcap.imageIndex);
                // Then store all props in mapinfo file
                try (FileOutputStream out = new FileOutputStream(file)) {
                    mapInfos.store(out, "mapInfo");
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not save mapInfo.", "Save error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Enables or disables menu items depending on whether the map is calibrated
     */
    protected void activateMenuItems() {
        // The conversions and the GPS info need a calibrated map. Without calibration an open info
        // panel is closed as well.
        if (isMapCalibrated()) {
            if (convXYmenuItem != null) {
                convXYmenuItem.setEnabled(true);
            }
            if (convLLmenuItem != null) {
                convLLmenuItem.setEnabled(true);
            }
            if (gpsInfoMenuItem != null) {
                gpsInfoMenuItem.setEnabled(true);
            }
            if (optionPanel != null) {
                optionPanel.chkRefPoint.setEnabled(true);
            }
        } else {
            if (convXYmenuItem != null) {
                convXYmenuItem.setEnabled(false);
            }
            if (convLLmenuItem != null) {
                convLLmenuItem.setEnabled(false);
            }
            if (gpsInfoMenuItem != null) {
                gpsInfoMenuItem.setEnabled(false);
            }
            if (optionPanel != null) {
                optionPanel.chkRefPoint.setEnabled(false);
            }
            if (gpsInfoPanel != null) {
                gpsInfoPanel.closeWindow();
            }
        }
    }

    /**
     * Tests if map is correctly calibrated and supported.
     * The following conditions must be satisfied:
     * <ul>
     * <li>map image must contain data</li>
     * <li>refererence point coordinates must be set</li>
     * <li>distance in miles by pixel must be set</li>
     * </ul>
     * @return true if all these conditions are ok, otherwise false
     */
    public boolean isMapCalibrated() {
        // dst must be non-zero because getX and getY divide by it.
        if (mapImage != null && mapLonLat != null
                && mapLonLat.getDst() != 0
                && mapLonLat.getCLatitude() != null
                && mapLonLat.getCLongitude() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads map meta info if mapImage is well defined
     * @param mapFolder map folder containing all map images
     */
    private void loadMapInfos(File mapFolder) {
        // Without a map image nothing is read. The menu items are still refreshed below, and they
        // end up disabled.
        if (mapImage != null) {
            // Get map info file
            File metaFile = new File(mapFolder.getParentFile(), new StringBuffer(mapFolder.getName()).append("_mapInfo.txt").toString());
            // The meta file sits beside the map folder and is named after it. Folder /photos/trip
            // gives /photos/trip_mapInfo.txt.
            mapLonLat.setMapInfoFile(metaFile);
            try {
                // Try to load the properties in the file
                Properties mapInfos = new Properties();
                try (FileInputStream in = new FileInputStream(metaFile)) {
                    mapInfos.load(in);
                }
                // Try to set longitude and latitude of the reference point
                try {
                    // Each group has its own try, so a bad value drops only that group. Within
                    // this group, values set before the failing one remain. For example, the
                    // latitude stays set when the longitude fails, but isMapCalibrated still needs
                    // both.
                    mapLonLat.setCLatitude(Latitude.getInstance(mapInfos.getProperty("cLat")));
                    mapLonLat.setCLongitude(Longitude.getInstance(mapInfos.getProperty("cLon")));
                    mapLonLat.setCx(Integer.parseInt(mapInfos.getProperty("cX")));
                    mapLonLat.setCy(Integer.parseInt(mapInfos.getProperty("cY")));
                } catch (Exception ex) {
                }
                // Try to set the distance in miles pro pixel
                try {
                    // A missing or bad dst leaves the distance unchanged. isMapCalibrated rejects
                    // a distance of 0.
                    mapLonLat.setDst(Double.parseDouble(mapInfos.getProperty("dst")));
                } catch (Exception ex) {
                }
                // Try to set the model
                try {
                    mapLonLat.setModel(mapInfos.getProperty("mdl"));
                    // Any model value other than "mdl1", including a missing one, falls back to
                    // "mdl2". getX and addLon rely on the model never being null after loading.
                    if (mapLonLat.getModel() == null || !mapLonLat.getModel().equals("mdl1")) {
                        mapLonLat.setModel("mdl2");
                    }
                } catch (Exception ex) {
                    mapLonLat.setModel("mdl2");
                }
            } catch (IOException ex) {
            }
            // Read XY route file
            loadXYRoute();
            // Then re/-draw the refPoint
            updateRefPoint();
        }
        // Finally enable/disable some menu items
        activateMenuItems();
    }

    /**
     * Loads the lines of the xy route file corresponding to the folder
     */
    public void loadXYRoute() {
        if (jcap.images != null && jcap.images.length > 0) {
            File metaFile = Util.getXYRouteFile(jcap.images[jcap.imageIndex]);
            // Init route
            xyRoute = new RouteLine(mapImageWidth, mapImageHeight);
            if (metaFile.exists() && metaFile.canRead()) {
                try (FileInputStream in = new FileInputStream(metaFile)) {
                    // The encoding comes from the PosMapEncoding property. An unknown name raises
                    // an IOException, which is swallowed, leaving the route empty or partly read.
                    BufferedReader br = new BufferedReader(new InputStreamReader(in, new StringBuffer().append(JCap.prop.getProperty("PosMapEncoding")).toString()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Each line of the route file becomes one route point.
                        RoutePoint rp = RoutePoint.create(line, xyRoute);
                        xyRoute.add(rp);
                    }
                    br.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Defines the xy route
     * @param rl route-line containing all needed points
     */
    public void setXYRoute(RouteLine rl) {
        xyRoute = rl;
    }

    /**
     * Returns map width
     * @return map width
     */
    public int getMapImageWidth() {
        return mapImageWidth;
    }

    /**
     * Returns map height
     * @return map height
     */
    public int getMapImageHeight() {
        return mapImageHeight;
    }

    /**
     * Saves current window values as property to the properties
     */
    public void saveWindowProp() {
        Rectangle r = getBounds();
        JCap.prop.setProperty("PosMapWindowX", new Integer(r.x).toString());
        JCap.prop.setProperty("PosMapWindowY", new Integer(r.y).toString());
        JCap.prop.setProperty("PosMapWindowW", new Integer(r.width).toString());
        JCap.prop.setProperty("PosMapWindowH", new Integer(r.height).toString());
    }

    /**
     * Checks if save is ok: map must be visible, something must have
     * changed and the user must confirm if asked
     * @return true if all conditions are ok, otherwise false
     */
    private boolean isOkToSave() {
        // Saving needs a loaded map and a change. A confirmation is asked only when PosMapAskSave
        // is 1.
        if (scrollPane.isVisible() && hasSomethingChanged()) {
            if (Util.isPropValue("PosMapAskSave", "1", true)) {
                if (JOptionPane.showConfirmDialog(null, "Saving the new position in a file?", "Save a new position", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if anything has changed
     * @return true any property of point, area or view is different, false no change happened
     */
    private boolean hasSomethingChanged() {
        boolean result = false;
        if (currentPoints != null) {
            // The first difference decides, checked in the order point, area, line, angle.
            // Identical geometry means nothing is saved.
            if (cursorPoint.isPoint() && !cursorPoint.isSamePosition(currentPoints[jcap.imageIndex])) {
                return true;
            } else {
                if (cursorArea.isArea() && !cursorArea.isSameArea(currentPoints[jcap.imageIndex].getPositionArea())) {
                    return true;
                } else {
                    if (cursorView.isLine() && !cursorView.isSameLine(currentPoints[jcap.imageIndex].getPositionView())) {
                        return true;
                    } else {
                        if (cursorView.isAngle() && !cursorView.isSameAngle(currentPoints[jcap.imageIndex].getPositionView())) {
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Removes components from layer if necessary and adds positions like
     * position, area and view to the image of given index
     */
    public void movePointToCursor(int index) {
        if (currentPoints != null) {
            // Needs a valid index and a placed cursor point. Otherwise nothing changes.
            if (0 <= index && index < currentPoints.length && cursorPoint.isPoint()) {
                if (currentPoints[index] == null) {
                    // Create position at cursor position
                    currentPoints[index] = new PositionPoint(cursorPoint.getLocationX(), cursorPoint.getLocationY(), index);
                    pointsPane.add(currentPoints[index]);
                } else {
                    // Move position to cursor position
                    currentPoints[index].setLocation(cursorPoint.getLocationX(), cursorPoint.getLocationY());
                    // Remove old area ?
                    if (currentPoints[index].isArea()) {
                        // The old area and view are taken off their panes and reset before the
                        // cursor's geometry is copied. A point that loses its area or view then
                        // shows none.
                        areasPane.remove(currentPoints[index].getPositionArea());
                        currentPoints[index].getPositionArea().resetArea(0, 0);
                    }
                    // Remove old view ?
                    if (currentPoints[index].isLine()) {
                        viewsPane.remove(currentPoints[index].getPositionView());
                        currentPoints[index].getPositionView().resetView(0, 0);
                    }
                    // Remove old angle ?
                    if (currentPoints[index].isAngle()) {
                        // The angle belongs to the same view object. Removing it again has no
                        // effect once it is gone, because Container.remove ignores components it
                        // does not hold.
                        viewsPane.remove(currentPoints[index].getPositionView());
                    }
                }
                // Area to cursor position
                if (cursorArea.isArea()) {
                    currentPoints[index].setArea(cursorArea.getAreaX2(), cursorArea.getAreaY2());
                    areasPane.add(currentPoints[index].getPositionArea());
                }
                // View to cursor position
                if (cursorView.isLine()) {
                    currentPoints[index].setLine(cursorView.getLine1XV(), cursorView.getLine1YV());
                    viewsPane.add(currentPoints[index].getPositionView());
                }
                // Angle to cursor position
                if (cursorView.isAngle()) {
                    // The angle adds a second line to the view that the line step has already
                    // placed on viewsPane.
                    currentPoints[index].setAngle(cursorView.getLine2XV(), cursorView.getLine2YV());
                }
            }
        }
    }

    /**
     * Checks if delete is ok: map must be visible and the position point must exist
     * @return true if all conditions are met, otherwise false
     */
    private boolean isOkToDelete() {
        if (scrollPane.isVisible() && (currentPoints != null) && currentPoints[jcap.imageIndex] != null) {
            if (Util.isPropValue("PosMapAskDelete", "1", true)) {
                if (JOptionPane.showConfirmDialog(null, "Delete the file of the current position?", "Delete current position", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the point and all its view attributes from the layers
     * and from the current position array
     * @param index image-index containing the position
     */
    private void removePoint(int index) {
        if (currentPoints != null && 0 <= index && index < currentPoints.length) {
            PositionPoint pp = currentPoints[index];
            if (pp != null) {
                // Remove area
                PositionArea pa = pp.getPositionArea();
                // getPosition gives the position inside the component's layer, but remove(int)
                // takes a container index. The two agree only because every child of these panes
                // sits in DEFAULT_LAYER. A missing component gives -1 and is skipped.
                int i = areasPane.getPosition(pa);
                if (pa != null && i != -1) {
                    areasPane.remove(i);
                    pa.resetArea(0, 0);
                }
                // Remove view
                PositionView pv = pp.getPositionView();
                i = viewsPane.getPosition(pv);
                if (pv != null && i != -1) {
                    viewsPane.remove(i);
                    pv.resetView(0, 0);
                }
                // Remove point
                i = pointsPane.getPosition(pp);
                if (i != -1) {
                    pointsPane.remove(i);
                }
            }
            // The array slot is cleared even when the point was absent from the panes.
            currentPoints[index] = null;
        }
    }

    /**
     * Sets an area to cursor position if cursor point was already set,
     * it is defined by first point set
     */
    public void setAreaPoint() {
        // Cursor point must be set first
        if (!cursorPoint.isPoint()) {
            return;
        }
        // The area keeps its current start corner and takes the last click as its other corner.
        // Does nothing until a cursor point exists.
        cursorArea.setArea(cursorArea.getAreaX(), cursorArea.getAreaY(), lastX, lastY);
    }

    /**
     * Sets a line to cursor position if cursor point was already set,
     * whereas the line is starting at the cursor point
     */
    public void setLinePoint() {
        // Cursor point must be set first
        if (!cursorPoint.isPoint()) {
            return;
        }
        // The first view line runs from the cursor point to the last click.
        cursorView.setLine1(cursorPoint.getLocationX(), cursorPoint.getLocationY(), lastX, lastY);
    }

    /**
     * Sets the second line of the view from the cursor point to the last
     * clicked position, forming the angle with the first line
     */
    public void setAnglePoint() {
        // Cursor point must be set first
        if (!cursorPoint.isPoint()) {
            return;
        }
        cursorView.setLine2(cursorPoint.getLocationX(), cursorPoint.getLocationY(), lastX, lastY);
    }

    /**
     * Returns the Longitude calculated from the x coordinate and the
     * Latitude using the model set
     * @param x x-coordinate on the map
     * @param lat latitude of the point
     * @return longitude
     * @see com.lorleria.jcap.geo.MapLonLat#getCLongitude
     * @see com.lorleria.jcap.geo.MapLonLat#getCx
     * @see com.lorleria.jcap.geo.MapLonLat#getDst
     */
    private Longitude getLon(int x, Latitude lat) {
        // Set the longitude of reference point
        Longitude newLon = mapLonLat.getCLongitude().deepCopy();
        // The pixel offset from the reference x times dst (nautical miles per pixel) gives the
        // distance added to the reference longitude. With dst 0.05, cx 200 and x 260, that is 0.05
        // × 60 = 3.0 NM. The copy leaves the reference longitude unchanged.
        addLon(newLon, lat, new NauticalMile(mapLonLat.getDst() * (x - mapLonLat.getCx())));
        return newLon;
    }

    /**
     * Adds to the lon value the nm nautical miles using according model
     * @param lon longitude to be added
     * @param lat latitude value in degrees
     * @param nm nautical miles
     */
    private void addLon(Longitude lon, Latitude lat, NauticalMile nm) {
        if (mapLonLat.getModel().equals("mdl1")) {
            lon.add_M1(nm);
        } else {
            lon.add_M2(nm, lat);
        }
    }

    /**
     * Returns the Latitude calculated from the y coordinate
     * @param y y-coordinate on the map
     * @return latitude
     * @see com.lorleria.jcap.geo.MapLonLat#getCLatitude
     * @see com.lorleria.jcap.geo.MapLonLat#getCy
     * @see com.lorleria.jcap.geo.MapLonLat#getDst
     */
    private String getLat(int y) {
        // Set the latitude of reference point
        Latitude newLat = mapLonLat.getCLatitude().deepCopy();
        // With dst 0.05, cy 100 and y 140, 2.0 NM are added to a copy of the reference latitude.
        newLat.add(new NauticalMile(mapLonLat.getDst() * (y - mapLonLat.getCy())));
        return newLat.getDDMMSSc();
    }

    /**
     * Adds lon/lat properties to the given props, calculated from the x/y
     * coordinates of the position point using the reference point, the
     * distance and the earth model of the map
     * @return true if props were filled with lon/lat, otherwise false
     * @see com.lorleria.jcap.geo.MapLonLat
     */
    private boolean addLonLatProps(Properties mapInfos, int n) {
        // Does nothing and returns false unless the point exists and the map is calibrated. In
        // that case existing lon/lat keys in the properties stay.
        if (currentPoints != null && currentPoints[n] != null && isMapCalibrated()) {
            // Remove old datas
            mapInfos.remove("lon");
            mapInfos.remove("lat");
            mapInfos.remove("lon2");
            mapInfos.remove("lat2");
            mapInfos.remove("lonV");
            mapInfos.remove("latV");
            mapInfos.remove("lonV2");
            mapInfos.remove("latV2");
            // Calculate latitude
            Latitude newLat = mapLonLat.getCLatitude().deepCopy();
            // The latitude is computed first because getLon needs it for model 2. Each of the
            // area, view and angle points is computed from the reference point itself, not from
            // the previous point.
            newLat.add(new NauticalMile(mapLonLat.getDst() * (currentPoints[n].getLocationY() - mapLonLat.getCy())));
            // then longitude
            mapInfos.setProperty("lon", getLon(currentPoints[n].getLocationX(), newLat).getDDDMMSSc());
            mapInfos.setProperty("lat", newLat.getDDMMSSc());
            // Calculate latitude and then longitude for area point if wanted
            if (currentPoints[n].isArea()) {
                // Calculate second latitude
                newLat = mapLonLat.getCLatitude().deepCopy();
                newLat.add(new NauticalMile(mapLonLat.getDst() * (currentPoints[n].getY2() - mapLonLat.getCy())));
                // then longitude
                mapInfos.setProperty("lon2", getLon(currentPoints[n].getX2(), newLat).getDDDMMSSc());
                mapInfos.setProperty("lat2", newLat.getDDMMSSc());
            }
            // Calculate latitude and then longitude for view point if wanted
            if (currentPoints[n].isLine()) {
                // Calculate third latitude
                newLat = mapLonLat.getCLatitude().deepCopy();
                newLat.add(new NauticalMile(mapLonLat.getDst() * (currentPoints[n].getYV() - mapLonLat.getCy())));
                // then longitude
                mapInfos.setProperty("lonV", getLon(currentPoints[n].getXV(), newLat).getDDDMMSSc());
                mapInfos.setProperty("latV", newLat.getDDMMSSc());
                // Calculate latitude and then longitude for angle point if wanted
                if (currentPoints[n].isAngle()) {
                    // Calculate fourth latitude
                    newLat = mapLonLat.getCLatitude().deepCopy();
                    newLat.add(new NauticalMile(mapLonLat.getDst() * (currentPoints[n].getYV2() - mapLonLat.getCy())));
                    // then longitude
                    mapInfos.setProperty("lonV2", getLon(currentPoints[n].getXV2(), newLat).getDDDMMSSc());
                    mapInfos.setProperty("latV2", newLat.getDDMMSSc());
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Store properties with lon/lat in mapInfo file
     * @return true if lon/lat were added, otherwise false
     */
    private boolean storeLonLatProps(File file, int n) {
        boolean wasAdded = false;
        try {
            Properties mapInfos = new Properties();
            // A missing file throws here, so nothing is written and false is returned. Without
            // calibration the file is still rewritten, with its contents unchanged.
            try (FileInputStream in = new FileInputStream(file)) {
                mapInfos.load(in);
            }
            wasAdded = addLonLatProps(mapInfos, n);
            try (FileOutputStream out = new FileOutputStream(file)) {
                mapInfos.store(out, "mapInfos");
            }
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("Exeption while saving mapInfo-file!").append(ex.toString()).toString());
        }
        return wasAdded;
    }

    /**
     * Calculates for each position point the lon/lat values and stores them
     * in the corresponding mapInfo file
     */
    protected void convertXY2LonLat() {
        if (jcap.images != null && currentPoints != null) {
            int count = 0;
            // Count the positions
            for (int n = 0; n < currentPoints.length; n++) {
                // The first count is only for the confirmation text. The second counts the files
                // actually given lon/lat.
                if (currentPoints[n] != null && jcap.images[n] != null) {
                    count++;
                }
            }
            if (count > 0) {
                if (JOptionPane.showConfirmDialog(null, "Do you want to convert x/y coordinates of the current " + count + " position points to latitude/longitude format?\nThis will add lon/lat info to meta files.\nExisting lon/lat values in meta files will be overwritten!", "Convert x/y to lon/lat", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    count = 0;
                    // Convert old position points
                    for (int n = 0; n < currentPoints.length; n++) {
                        if (currentPoints[n] != null && jcap.images[n] != null) {
                            if (storeLonLatProps(Util.getMapInfoFile(jcap.images[n]), n)) {
                                count++;
                            }
                        }
                    }
                    // Then give a little message
                    JOptionPane.showMessageDialog(this, "x/y coordinates of " + count + " position points were successfully converted to lon/lat", "Info", JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(this, "There are no position points to convert on the map!", "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Calculates for each latitude/longitude position value its
     * correspondent coordinates
     */
    private void convertLonLat2XY() {
        if (jcap.images != null) {
            int count = 0;
            if (JOptionPane.showConfirmDialog(null, "Do you want to convert latitude/longitude coordinates of current position points to x/y format?\nIf lon/lat is outside the map then the point and its x/y info are removed\nelse the the correspondent x/y info will be added to meta files\nand the point is shown on map. Existing x/y values in meta files will be overwritten!", "Convert lon/lat to x/y", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // Convert old position points
                for (int n = 0; n < jcap.images.length; n++) {
                    if (jcap.images[n] != null) {
                        if (convertLonLat2XY(Util.getMapInfoFile(jcap.images[n]))) {
                            count++;
                        }
                    }
                }
                // Points are rebuilt only when a file changed. The cursor is refreshed in every
                // case once the user has confirmed.
                if (count > 0) {
                    updateCurrentPoints();
                    updateCurrentPoint();
                    // Then give a little message
                    JOptionPane.showMessageDialog(this, "lon/lat coordinates of " + count + " position points were successfully converted to x/y.", "Info", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(this, "Nothing converted!\nMaybe latitude/longitude were missing, had wrong format or are outside of the map.", "Info", JOptionPane.WARNING_MESSAGE);
                }
                updateCursorPoint();
            }
        }
    }

    /**
     * Extracts longitude/latitude gps exif info from jpg file
     * and sets this info as lon/lat props
     * @param photo jpeg image containing GPS data
     * @return true if all was done, otherwise false
     */
    private boolean setLonLatFromExif(Properties mapInfos, File photo) {
        // Check if gps info could be extracted by analysing file ending
        if (!Util.supportsEXIF(photo.getAbsolutePath())) {
            // Decided by the file name alone, before any bytes are read.
            return false;
        }
        try {
            Metadata metadata = JpegMetadataReader.readMetadata(photo);
            Directory directory = metadata.getDirectory(GpsDirectory.class);
            // Check if gps data are there
            if (!directory.containsTag(GpsDirectory.TAG_GPS_LATITUDE_REF)
                    || !directory.containsTag(GpsDirectory.TAG_GPS_LATITUDE)
                    || !directory.containsTag(GpsDirectory.TAG_GPS_LONGITUDE_REF)
                    || !directory.containsTag(GpsDirectory.TAG_GPS_LONGITUDE)) {
                // All four tags must be present, otherwise the image is skipped without a message.
                return false;
            }
            String ref = (String) directory.getObject(GpsDirectory.TAG_GPS_LATITUDE_REF);
            Rational[] val = (Rational[]) directory.getObject(GpsDirectory.TAG_GPS_LATITUDE);
            // The EXIF GPS latitude and longitude are three rationals: degrees, minutes and
            // seconds.
            Latitude newLat = Latitude.getInstance(ref, val[0].floatValue(), val[1].floatValue(), val[2].floatValue());
            if (newLat == null) {
                return false;
            }
            // Get the longitude
            ref = (String) directory.getObject(GpsDirectory.TAG_GPS_LONGITUDE_REF);
            val = (Rational[]) directory.getObject(GpsDirectory.TAG_GPS_LONGITUDE);
            Longitude newLon = Longitude.getInstance(ref, val[0].floatValue(), val[1].floatValue(), val[2].floatValue());
            if (newLon == null) {
                return false;
            }
            // Store the resultant latitude and longitude
            mapInfos.setProperty("lat", new StringBuffer().append(newLat.getDDMMSSc()).toString());
            mapInfos.setProperty("lon", new StringBuffer().append(newLon.getDDDMMSSc()).toString());
            return true;
        } catch (JpegProcessingException ex) {
            JOptionPane.showMessageDialog(this, "The JPEG image could not be decoded.", "JPEG error", JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (Throwable t) {
            // Any other failure, such as an unexpected tag type, shows a dialog. This can happen
            // once per image during a bulk import.
            JOptionPane.showMessageDialog(this, "Exception while extracting GPS exif datas.", "GPS exif extraction error", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Imports the gps exif tags in mapInfo-file of an image-file
     * @param photo corresponding image-file
     * @return true if all was done, otherwise false
     */
    private boolean importGPSExif(File photo) {
        // Get mapInfo
        File file = Util.getMapInfoFile(photo);
        // Create properties and load it from mapInfo
        Properties mapInfos = new Properties();
        try {
            // A missing meta file leaves the properties empty, so a successful import creates the
            // file. Only "lat" and "lon" are written.
            try (FileInputStream in = new FileInputStream(file)) {
                mapInfos.load(in);
            }
        } catch (IOException nofound) {
        }
        // Set the latitude and correpondong longitude
        if (setLonLatFromExif(mapInfos, photo)) {
            // Then store all props in mapinfo file
            try (FileOutputStream out = new FileOutputStream(file)) {
                mapInfos.store(out, "mapInfo");
                return true;
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, new StringBuffer().append("Meta file ").append(file.getName()).append(" couldn't be saved!").toString(), "Save error", JOptionPane.WARNING_MESSAGE);
            }
        }
        return false;
    }

    /**
     * Reads gps exif info in jpegs and adds it to the mapinfo file
     */
    private void importGPSExif() {
        if (jcap.images != null) {
            if (JOptionPane.showConfirmDialog(null, "Do you want to import GPS exif datas as longitude and latitude and store them in meta files?\nExisting latitude/longitude values in meta files will be overwritten!", "Import GPS exif datas", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                int count = 0;
                // Import for each image
                for (int n = 0; n < jcap.images.length; n++) {
                    if (jcap.images[n] != null) {
                        if (importGPSExif(jcap.images[n])) {
                            count++;
                        }
                    }
                }
                if (count > 0) {
                    String stdMess = new StringBuffer().append("latitude/longitude exif datas of ").append(count).append(" images were successfully imported to meta files.\n").toString();
                    // Pixel positions can be derived only from a calibrated map, so the conversion
                    // is offered only then.
                    if (isMapCalibrated()) {
                        if (JOptionPane.showConfirmDialog(null, new StringBuffer().append(stdMess).append("Do you want now to adapt x/y datas?").toString(), "Import GPS exif datas", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            convertLonLat2XY();
                        }
                    } else {
                        JOptionPane.showMessageDialog(this, new StringBuffer().append(stdMess).append("Please set reference point and distance in order to adapt x/y datas.").toString(), "Import GPS exif datas", JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "No GPS exif datas found. Nothing imported.", "Import GPS exif datas", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
    }

    /**
     * Backups all *_mapInfo.txt files of the current folder to a zip file
     * mapInfo.zip
     */
    private void backup() {
        if (jcap.images != null && (jcap.images.length > jcap.imageIndex)
                && (JOptionPane.showConfirmDialog(null, "Do you want to backup all mapInfo meta files of the current folder?\nThe file mapInfo.zip will be overwritten if exist in the current folder!", "Backup mapInfo meta files", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
            // The archive goes into the image folder, or one level up when the shown file is a
            // map, the same folder setMapImage uses.
            File currentDir = jcap.images[jcap.imageIndex].getParentFile();
            if (jcap.isCurrentFileIsMap()) {
                currentDir = currentDir.getParentFile();
            }
            try {
                // Get all mapInfo files
                File[] fl = currentDir.listFiles(new FileFilter() {
                    public boolean accept(File f) {
                        if (f != null) {
                            return f.getName().endsWith("_mapInfo.txt");
                        }
                        return false;
                    }
                });
                // Backup all meta files to mapInfo.zip file
                String archive = new StringBuffer().append(currentDir.getAbsolutePath()).append(File.separator).append("mapInfo.zip").toString();
                // The message reports how many of the found files were archived. Zero is reported
                // as "none found".
                int done = Zipper.zip(fl, archive, false);
                if (done > 0) {
                    JOptionPane.showMessageDialog(this, new StringBuffer().append(done).append(" of ").append(fl.length).append(" mapInfo files successfully saved in zip archive:\n").append(currentDir.getAbsolutePath()).append(File.separator).append("mapInfo.zip").toString(), "Backup done", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(this, new StringBuffer().append("No mapInfo meta files found in folder:\n").append(currentDir.getAbsolutePath()).toString(), "Backup done", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error while backing up files.\nTry again later please.", "Backup error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Restores all backuped files of the current folder from file mapInfo.zip
     */
    private void restore() {
        if (jcap.images != null && (jcap.images.length > jcap.imageIndex)
                && (JOptionPane.showConfirmDialog(null, "Do you want to restore all archived mapInfo meta files of the current folder?\nSynonymous files will be overwritten!", "Restore mapInfo meta files", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
            File currentDir = jcap.images[jcap.imageIndex].getParentFile();
            if (jcap.isCurrentFileIsMap()) {
                currentDir = currentDir.getParentFile();
            }
            // The mapInfo of the map folder and all points are reloaded afterwards, so that
            // restored files show at once.
            int done = Zipper.unzip(new File(new StringBuffer().append(currentDir.getAbsolutePath()).append(File.separator).append("mapInfo.zip").toString()));
            // Then reload all mapinfos
            loadMapInfos(currentDir);
            updateCurrentPoints();
            updateCurrentPoint();
            // And resume restauration
            if (done > 0) {
                JOptionPane.showMessageDialog(this, new StringBuffer().append(done).append(" mapInfo files successfully restored in folder:\n").append(currentDir.getAbsolutePath()).toString(), "Restore done", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, new StringBuffer().append("No mapInfo meta files were restored in folder:\n").append(currentDir.getAbsolutePath()).toString(), "Restore done", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Returns the x value corresponding to the past longitude
     * using the model 1
     * @param lon longitude of a point
     * @return x value corresponding to the given longitude
     * @see com.lorleria.jcap.geo.Longitude#getDistance
     * @see com.lorleria.jcap.geo.MapLonLat#getCLongitude
     * @see com.lorleria.jcap.geo.MapLonLat#getCx
     * @see com.lorleria.jcap.geo.MapLonLat#getDst
     */
    private int getX_M1(Longitude lon) {
        // Get the distance in miles between reference longitude
        // and this one
        NauticalMile dist = mapLonLat.getCLongitude().getDistance(lon);
        // Model 1 converts the longitude distance straight to pixels. With 6 NM and dst 0.01, x =
        // cx + 600.
        return mapLonLat.getCx() + (int)Math.round(dist.getValue() / mapLonLat.getDst());
    }

    /**
     * Returns the x value corresponding to the past longitude
     * using the model 2 (axis model) --> d.cos(lat)
     * @param lon longitude of a point
     * @param lat latitude of a point
     * @return x value corresponding to the given longitude
     * @see com.lorleria.jcap.geo.Longitude#getDistance
     * @see com.lorleria.jcap.geo.MapLonLat#getCLongitude
     * @see com.lorleria.jcap.geo.MapLonLat#getCx
     * @see com.lorleria.jcap.geo.MapLonLat#getDst
     */
    private int getX_M2(Longitude lon, Latitude lat) {
        // Get the distance in miles between reference longitude
        // and this one
        NauticalMile dist = mapLonLat.getCLongitude().getDistance(lon);
        // Model 2 scales the longitude distance by cos(latitude). At 60° the factor is 0.5.
        double abw = Math.cos(Math.toRadians(lat.getDec()));
        // With 60 NM, dst 0.1 and latitude 60°, x = cx + round(60 / 0.1 × 0.5) = cx + 300. Model 1
        // would give cx + 600.
        return mapLonLat.getCx() + (int) Math.round(dist.getValue() / mapLonLat.getDst() * abw);
    }

    /**
     * Returns the x value corresponding to the past longitude
     * using the model set
     * @param lon longitude of a point
     * @param lat latitude of a point
     * @return x value corresponding to the given longitude
     * @see com.lorleria.jcap.geo.MapLonLat
     * @see #getX_M1
     * @see #getX_M2
     */
    protected int getX(Longitude lon, Latitude lat) {
        if (mapLonLat.getModel().equals("mdl1")) {
            return getX_M1(lon);
        } else {
            return getX_M2(lon, lat);
        }
    }

    /**
     * Returns the y value corresponding to the given latitude
     * @param lat latitude of a point
     * @return y value corresponding to the given latitude
     * @see com.lorleria.jcap.geo.Latitude#getDistance
     */
    protected int getY(Latitude lat) {
        // Get the distance in miles between reference latitude
        // and this one
        NauticalMile dist = mapLonLat.getCLatitude().getDistance(lat);
        // With a distance of 2 NM and dst 0.01, y = cy + 200. Math.round happens before the int
        // cast.
        return mapLonLat.getCy() + (int) Math.round(dist.getValue() / mapLonLat.getDst());
    }

    /**
     * Adds x/y coordinate props to the meta file of an image. The file must
     * contain lon/lat props otherwise the calculation is not possible.
     * The added props are x/y, x/y2, xv/yv, xv2/yv2 and they must be
     * on the map visible, i.e. inside map dimensions
     * @param file chosen meta-file
     * @return true if meta file was filled up with the x/y info, otherwise false
     */
    protected boolean convertLonLat2XY(File file) {
        boolean result = false;
        // Keep in mind that maybe a meta file correponds only to
        // a point without position
        if (isMapCalibrated()) {
            // Not calibrated means false with the file untouched. A missing or unreadable file is
            // also false.
            Properties mapInfos = new Properties();
            try {
                try (FileInputStream in = new FileInputStream(file)) {
                    mapInfos.load(in);
                }
                // X/Y point
                if (addXYProps("lon", "lat", "X", "Y", mapInfos)) {
                    // x2/y2 area
                    addXYProps("lon2", "lat2", "X2", "Y2", mapInfos);
                    // xv/yv line
                    addXYProps("lonV", "latV", "XV", "YV", mapInfos);
                    // xv2/yV2 angle
                    addXYProps("lonV2", "latV2", "XV2", "YV2", mapInfos);
                    result = true;
                } else {
                    // When the main lon/lat is missing or off the map, all x/y keys are dropped,
                    // including those of the area and the view. The image then has no position on
                    // this map.
                    mapInfos.remove("X");
                    mapInfos.remove("Y");
                    mapInfos.remove("X2");
                    mapInfos.remove("Y2");
                    mapInfos.remove("XV");
                    mapInfos.remove("YV");
                    mapInfos.remove("XV2");
                    mapInfos.remove("YV2");
                    result = false;
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The file is written even when nothing converted, so that the removals above
                    // are kept.
                    mapInfos.store(out, "mapInfo");
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog(this, new StringBuffer().append("Meta file ").append(file.getName()).append(" couldn't be saved!").toString(), "Save error", JOptionPane.WARNING_MESSAGE);
                    result = false;
                }
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Adds x/y coordinate props to the given properties if it is possible
     * @param idLon lon property id
     * @param idLat lat property id
     * @param idX x property id
     * @param idY y property id
     * @param props properties
     * @return false if the coordinates are missing or outside of the map
     */
    protected boolean addXYProps(String idLon, String idLat, String idX, String idY, Properties props) {
        Latitude newLat = Latitude.getInstance(props.getProperty(idLat));
        Longitude newLon = Longitude.getInstance(props.getProperty(idLon));
        if (newLat != null && newLon != null && isMapCalibrated()) {
            int x = getX(newLon, newLat);
            int y = getY(newLat);
            // isOnMap includes the far edges. If the point is off the map, this pair of keys is
            // removed and false is returned.
            if (isOnMap(x, y)) {
                props.setProperty(idX, new StringBuffer().append(x).toString());
                props.setProperty(idY, new StringBuffer().append(y).toString());
                return true;
            } else {
                props.remove(idX);
                props.remove(idY);
            }
        }
        return false;
    }

    /**
     * Updates information panel with longitude, latitude and x/y values
     */
    protected void updateInfoPanel(int x, int y) {
        if (gpsInfoPanel != null) {
            // Get the Latitude
            Latitude newLat = mapLonLat.getCLatitude();
            // Lon/lat are shown only when a reference latitude and longitude exist. x/y are always
            // updated.
            if (newLat != null && mapLonLat.getCLongitude() != null) {
                newLat = newLat.deepCopy();
                newLat.add(new NauticalMile(mapLonLat.getDst() * (y - mapLonLat.getCy())));
                // Get the Longitude
                gpsInfoPanel.setLon(getLon(x, newLat).format());
                // and Latitude
                gpsInfoPanel.setLat(newLat.format());
            }
            // Get the x and y values too
            gpsInfoPanel.setX(new StringBuffer().append(x).toString());
            gpsInfoPanel.setY(new StringBuffer().append(y).toString());
            gpsInfoPanel.pack();
            // Bring info window in front of the applicaton if property says so
            if (Util.isPropValue("PosMapInfoTop", "1", true)) {
                gpsInfoPanel.toFront();
            } else if (optionPanel == null && helpPanel == null) {
                toFront();
            }
        } else if (optionPanel == null && helpPanel == null) {
            // If no info panel is set then put the main window in front if no dialog panel is open
            toFront();
        }
    }

    /**
     * Updates cursor lines
     *
     * @param x mouse x
     * @param y mouse y
     */
    protected void updateCursorLines(int x, int y) {
        // The vertical line spans the full map height and the horizontal line the full map width,
        // each 1 px thick.
        cursorLineX.setBounds(x, 0, 1, mapImageHeight);
        cursorLineY.setBounds(0, y, mapImageWidth, 1);
    }

    /**
     * Updates cursor point attribute: tooltip containing mouse position info (x/y) and
     * if possible longitude and latitude of that point
     */
    private void updateCursorTooltip(int x, int y) {
        // Without reference coordinates the tooltip keeps its previous text.
        if ((mapLonLat.getCLatitude() != null) && (mapLonLat.getCLongitude() != null)) {
            // Get the latitude
            Latitude newLat = mapLonLat.getCLatitude().deepCopy();
            newLat.add(new NauticalMile(mapLonLat.getDst() * (y - mapLonLat.getCy())));
            // then the longitude
            cursorPoint.setToolTipText(new StringBuffer().append("[cursor point] x:").append(x).append(" y:").append(y).append(" lon:").append(getLon(x, newLat).format()).append(" lat:").append(newLat.format()).toString());
        }
    }

    /**
     * Sets cursor point coordinates to the given coordinates.
     * The cursor position coordinates are used for:
     * <ul>
     * <li>being used as start point of an area</li>
     * <li>being used as line origin of a view</li>
     * <li>being used in the info panel</li>
     * <li>being saved using mapinfo file</li>
     * </ul>
     * @param x corresponds to mouse x
     * @param y corresponds to mouse y
     */
    private void setCursorPoint(int x, int y) {
        cursorPoint.setVisible(true);
        cursorPoint.setLocation(x, y);
        // Placing the cursor collapses any drawn area and view to the new point, so drawing starts
        // afresh from there.
        cursorArea.resetArea(x, y);
        cursorView.resetView(x, y);
        // Update the tooltip of the cursor point
        updateCursorTooltip(x, y);
        // Update the info panel if possible
        updateInfoPanel(x, y);
        // And the cursor lines
        updateCursorLines(x, y);
    }

    /**
     * Checks if the x,y coordinates correspond to a point located
     * on the map
     * @return true if given point is inside map dimensions
     */
    private boolean isOnMap(int x, int y) {
        // The right and bottom edges count as on the map. With width 800, x = 800 is accepted.
        if (x >= 0 && y >= 0 && x <= mapImageWidth && y <= mapImageHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes window to hide it and frees the resources of its dialogs
     */
    public void closeWindow() {
        // Saves the current bounds values in prop
        saveWindowProp();
        // If dialog panels were opened then they must be closed
        if (optionPanel != null) {
            // The dialogs are disposed but their fields are kept. Help and info are shown again
            // through the same instances.
            optionPanel.closeWindow();
            optionPanel.dispose();
        }
        if (helpPanel != null) {
            helpPanel.closeWindow();
            helpPanel.dispose();
        }
        if (gpsInfoPanel != null) {
            gpsInfoPanel.closeWindow();
            gpsInfoPanel.dispose();
        }
        if (mapDownloadPanel != null) {
            mapDownloadPanel.closeWindow();
            mapDownloadPanel.dispose();
        }
        // And finally set the map invisible
        setVisible(false);
    }

    /**
     * Shrinks the frame if it is larger than the map plus scrollbars and label.
     * @param aFrame corresponding frame to be resized
     * @see #componentResized
     */
    private void resizeFrame(JFrame aFrame) {
        if (mapImage != null) {
            int tw = aFrame.getWidth();
            int th = aFrame.getHeight();
            int lh = labelCurrentMap.getHeight();
            // th, tw correspond to frame's sizes
            // lh corresponds to label's height
            // sh  corresponds to scrollbar height
            // sw corresponds to scrollbar width
            int sw = 30;
            // Fixed allowances for scrollbars and borders. With an 800×600 map and a label 40 px
            // high, the frame is capped at 830 × 691.
            int sh = 51;
            // Only shrinks the frame. A frame smaller than the map is left alone, and the
            // scrollbars cover the rest.
            if (tw > mapImageWidth + sw) {
                aFrame.setSize(mapImageWidth + sw, th);
            }
            // Uses the width read at the start. setSize fires componentResized, which calls this
            // again until neither bound is exceeded.
            if (th > mapImageHeight + lh + sh) {
                aFrame.setSize(tw, mapImageHeight + lh + sh);
            }
        }
    }

    // ComponentListener
    public void componentResized(ComponentEvent e) {
        // Every resize, including one by the user, is capped to the map size.
        resizeFrame((JFrame) e.getSource());
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    /**
     * LayeredPaneListener displays contextMenu or manages interaction with events:
     * <ul>
     * <li>Mouse pressed</li>
     * <li>Mouse released</li>
     * <li>Mouse moved</li>
     * <li>Mouse dragged</li>
     * <li>Key released</li>
     * <li>Key pressed</li>
     * </ul>
     * KeyListener: while Shift is pressed a mouse release sets the area
     * corner instead of the cursor point.
     */
    class LayeredPaneListener
            implements MouseListener, MouseMotionListener, KeyListener {

        ContextMenu contextMenu = null;

        LayeredPaneListener(ContextMenu _contextMenu) {
            contextMenu = _contextMenu;
        }

        public void mousePressed(MouseEvent e) {
            lastX = e.getX();
            lastY = e.getY();
            // Show contextMenu if not in distance mode
            if (!distMode) {
                // isPopupTrigger is checked on both press and release, because platforms report
                // the popup trigger on one or the other.
                maybeShowPopup(e);
            }
        }

        /**
         * A release while the context menu is shown does not move the cursor.
         */
        public void mouseReleased(MouseEvent e) {
            // Ignore the release while the context menu is shown
            if (contextMenu.isVisible()) {
                return;
            }
            // Init again the last positions of the click mouse
            lastX = e.getX();
            lastY = e.getY();
            // Is the application on distance mode (see menu) ?
            if (distMode) { // Yes
                // Put mode in normal
                distMode = false;
                // Show the distance panel
                showDistPanel();
            } else if (!maybeShowPopup(e)) { // No, so the Popup could be shown?
                // If this doesn't happen then continue
                if (isShiftPressed || e.isShiftDown()) {
                    // With Shift held, the release extends the area from its start corner instead
                    // of moving the cursor point.
                    setAreaPoint();
                } else {
                    setCursorPoint(lastX, lastY);
                }
                // Re-add cursor area and view at their current index
                layeredPane.add(cursorArea, JLayeredPane.DEFAULT_LAYER, layeredPane.getIndexOf(cursorArea));
                // Adding a child that is already present removes it first, so inserting at its
                // current index keeps the stacking order.
                layeredPane.add(cursorView, JLayeredPane.DEFAULT_LAYER, layeredPane.getIndexOf(cursorView));
            }
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        /**
         * Clears the Shift flag when the popup opens, so the next release after the menu sets the
         * cursor point, not an area corner.
         */
        private boolean maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                isShiftPressed = false;
                contextMenu.show(e.getComponent(), e.getX(), e.getY());
                return true;
            } else {
                return false;
            }
        }

        public void mouseMoved(MouseEvent e) {
            // The cross-hair and the info panel follow the mouse while the cursor point stays
            // where it is.
            updateCursorLines(e.getX(), e.getY());
            updateInfoPanel(e.getX(), e.getY());
        }

        public void mouseDragged(MouseEvent e) {
            updateCursorLines(e.getX(), e.getY());
            updateInfoPanel(e.getX(), e.getY());
        }

        // Indicates if Shift key is pressed or not
        boolean isShiftPressed = false;

        /**
         * Key events arrive only while layeredPane has the focus. Shift is tracked through pressed
         * and released events.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                isShiftPressed = true;
            }
        }

        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                isShiftPressed = false;
            }
        }

        public void keyTyped(KeyEvent e) {
        }
    }
}
