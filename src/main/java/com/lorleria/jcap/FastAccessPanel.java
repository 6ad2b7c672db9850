/*
 * Shows a preview of one image from JCap.images, picked with a horizontal scroll bar, and geotags
 * that image or all images with the position reported by a local GeoTagServer. Each scroll change
 * updates current and currentFile, reads the image's map-info properties to decide its tagged
 * state, refreshes the labels and starts a background loader that scales and caches the preview.
 * Ticking the checkbox reads the port from config/GeoTag.kml and starts the server; a helper
 * thread waits until it runs, then opens the kml file and enables the tag buttons. Unticking stops
 * the server in another thread. init must run again whenever JCap.images changes.
 */
package com.lorleria.jcap;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Shows a photo preview and enables the geotagging of the current displayed image.
 * 
 * This frame allows to assign a geo tag by using Google Earth
 * as a separate (unmanaged) external application.
 * To ensure communication the internal webserver geoTagServer is used.
 */

public class FastAccessPanel extends JFrame implements Closable {

	/**
	 * Tag modes passed to jcap.geoTagImage; toggleMode cycles them in the order point, area, line,
	 * then back to point.
	 */
	public static final int MODE_POINT = 1;
	public static final int MODE_AREA = 2;
	public static final int MODE_LINE = 3;

    /**
     * Its value is the index into JCap.images. init sets the maximum to the image count with a
     * visible amount of 1, so values run from 0 to length-1.
     */
    private JScrollBar scroller = new JScrollBar();
    private JPanel scrollerPanel = new JPanel();
    private JPanel previewPanel = new JPanel();
    private JPanel thumbPanel = new JPanel();
    private JPanel geoTagPanel = new JPanel();
    private JLabel imageLabel = new JLabel();
    private JLabel locationLabel = new JLabel();
    private JCheckBox chkGeoTag = new JCheckBox("Geotag");
    private JButton btnGeoTagThis = new MenuButton("/images/tagOne.png", "Geotag this item with the current lon/lat from Google Earth.");
    private JButton btnGeoTagAll = new MenuButton("/images/tagAll.png", "Geotag all items with the current lon/lat from Google Earth.");
    private JButton btnTagMode = new MenuButton("/images/pointAll.gif", "Toggle the geotag mode between point, area or view line.");
    /**
     * Changed only by toggleMode and not reset by init, so the chosen mode survives a reload of
     * the image list.
     */
    private int tagMode = MODE_POINT;
    private ImageIcon iconModePoint = new ImageIcon(getClass().getResource("/images/pointAll.gif")); 
    private ImageIcon iconModeArea = new ImageIcon(getClass().getResource("/images/areaMode.gif")); 
    private ImageIcon iconModeLine = new ImageIcon(getClass().getResource("/images/lineMode.gif")); 
    private JLabel tagLabel = new JLabel(new ImageIcon(getClass().getResource("/images/notTagged.png")));
    private ImageIcon iconTagged = new ImageIcon(getClass().getResource("/images/tagged.png"));
    private ImageIcon iconJustTagged = new ImageIcon(getClass().getResource("/images/justTagged.png"));
    private ImageIcon iconNotTagged = new ImageIcon(getClass().getResource("/images/notTagged.png"));
    /**
     * True when currentFile's map-info file holds a parseable lon and lat, or after a successful
     * tag; updateTagLabel picks the icon from it.
     */
    private boolean isTagged = false;
    /**
     * Volatile because the preview loader thread reads it while scroll events change it; the
     * loader compares references to notice a newer selection.
     */
    private volatile File currentFile = null;
    /**
     * Maps each File to its scaled preview Image. It is written by the loader thread and read on
     * the UI thread, and a new table replaces it in each init.
     */
    private Map imageCache = new Hashtable();
    /**
     * Non-null while a preview loader runs; startPreview starts a new loader only when it is null,
     * and the loader clears it in its finally block.
     */
    private volatile Thread displayThread = null;
    private Dimension previewDim = new Dimension(150,150);
    /**
     * Index of the shown image, kept equal to the scroll bar value and passed to jcap.getImage and
     * jcap.geoTagImage.
     */
    int current=0;

    /**
     * Stays null until the first start; after a stop the object is kept, and isRunning decides
     * whether the buttons are enabled.
     */
    private GeoTagServer geoTagServer = null;

	public JCap jcap = null;

    static Class otherClassCache;
    /** lazily loaded class java.awt.Window, used for looking up setAlwaysOnTop */
    static Class windowClassCache;

	
    /**
     * Builds the frame: the north panel holds the geotag row above the scroll bar, the preview
     * sits in the center and the location label at the bottom. It then wires the listeners and
     * calls init to show the image that is current in JCap.
     */
    public FastAccessPanel(JCap _jcap) {
    	jcap = _jcap;

	    getContentPane().setLayout(new BorderLayout());
	    this.setTitle("Fast Access & Geotag");
	    setIconImage(new ImageIcon(getClass().getResource("/images/icon.gif")).getImage());
	    
	    chkGeoTag.setToolTipText("Geotag items by using Google Earth.");
	    // BoxLayout lets a component grow up to its maximum size, so the 24 to 26 pixel limits
	    // keep the icon buttons square; the trailing glue takes the spare width instead.
	    btnGeoTagThis.setPreferredSize(new Dimension(25, 25));
	    btnGeoTagThis.setMinimumSize(new Dimension(24, 24));
	    btnGeoTagThis.setMaximumSize(new Dimension(26, 26));
	    btnGeoTagAll.setPreferredSize(new Dimension(25, 25));
	    btnGeoTagAll.setMinimumSize(new Dimension(24, 24));
	    btnGeoTagAll.setMaximumSize(new Dimension(26, 26));
	    btnTagMode.setPreferredSize(new Dimension(25, 25));
	    btnTagMode.setMinimumSize(new Dimension(24, 24));
	    btnTagMode.setMaximumSize(new Dimension(26, 26));
	    geoTagPanel.setLayout(new BoxLayout(geoTagPanel, BoxLayout.X_AXIS));
	    geoTagPanel.add(chkGeoTag);
	    geoTagPanel.add(Box.createHorizontalStrut(3));
	    geoTagPanel.add(btnTagMode);
	    geoTagPanel.add(Box.createHorizontalStrut(5));
	    geoTagPanel.add(btnGeoTagThis);
	    geoTagPanel.add(Box.createHorizontalStrut(5));
	    geoTagPanel.add(btnGeoTagAll);
	    geoTagPanel.add(Box.createHorizontalStrut(5));
	    geoTagPanel.add(tagLabel);
	    geoTagPanel.add(Box.createHorizontalGlue());

	    scrollerPanel.setBorder(BorderFactory.createEtchedBorder());
	    scrollerPanel.setLayout(new BoxLayout(scrollerPanel, BoxLayout.Y_AXIS));
	    scrollerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
	    scrollerPanel.add(geoTagPanel);
	    scrollerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
	    scrollerPanel.add(scroller);
	    scrollerPanel.add(Box.createRigidArea(new Dimension(0, 2)));
	    
	    previewPanel.setBorder(BorderFactory.createEtchedBorder());
	    previewPanel.setLayout(new BorderLayout());
	    // Matches previewDim (150x150), the box the loader scales each preview into.
	    imageLabel.setPreferredSize(previewDim);
	    previewPanel.add(imageLabel, BorderLayout.CENTER);
	    // A click on the preview, like a click on the location label below, asks jcap to open the
	    // image at the current index.
	    previewPanel.addMouseListener(new MouseAdapter() { 
	    	public void mouseEntered(MouseEvent e) {
	    		setCursor(new Cursor(Cursor.HAND_CURSOR)); 
	        } 
	        
	    	public void mouseExited(MouseEvent e) {
	    		setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); 
	        } 
	        
	    	public void mouseClicked(MouseEvent e) {
		        jcap.getImage(current);
	        }
	    });
	    
	    thumbPanel.setBorder(BorderFactory.createEtchedBorder());
	    thumbPanel.setLayout(new BoxLayout(thumbPanel, BoxLayout.PAGE_AXIS));
	    thumbPanel.add(Box.createRigidArea(new Dimension(0, 5)));
	    
	    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
	    imageLabel.setText("Preview");
	    
	    scroller.setOrientation(JScrollBar.HORIZONTAL);
	    // Until init finds images, the scroll bar stays disabled with a single position, 0.
	    scroller.setMaximum(1);
	    scroller.setVisibleAmount(1);
	    scroller.setBlockIncrement(1);
	    scroller.setEnabled(false);
	    scroller.addAdjustmentListener(new AdjustmentListener() {
	      public void adjustmentValueChanged(AdjustmentEvent e) {
	        scroller_adjustmentValueChanged(e);
	      }
	    });
	    
	    locationLabel.setForeground(Color.blue);
	    locationLabel.addMouseListener(new MouseAdapter() { 
	    	public void mouseEntered(MouseEvent e) {
	    		setCursor(new Cursor(Cursor.HAND_CURSOR)); 
	        } 
	        
	    	public void mouseExited(MouseEvent e) {
	    		setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); 
	        } 
	        
	    	public void mouseClicked(MouseEvent e) {
		        jcap.getImage(current);
	        }
	    });
	    
	    // The click only starts or stops the server. The final tick state is set by
	    // updateGeoTagGUI from whether the server really runs, so a failed start leaves the box
	    // unticked.
	    chkGeoTag.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	    	  if (chkGeoTag.isSelected()) {
	    		  startServer();
	    	  } else {
	    		  stopServer();
	    	  }
	    	  updateTagLabel();
	        }
	      });

	    // No server exists yet, so this disables the three tag buttons and shows the point-mode
	    // icon.
	    updateGeoTagGUI();

	    btnGeoTagThis.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		    	  geoTagThis();
		        }
		      });
	    btnGeoTagAll.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		    	  geoTagAll();
		        }
		      });
	    btnTagMode.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		    	  toggleMode();
		        }
		      });

	    getContentPane().add(scrollerPanel, BorderLayout.NORTH);
	    getContentPane().add(previewPanel, BorderLayout.CENTER);
	    getContentPane().add(locationLabel, BorderLayout.SOUTH);
	    
	    // init reads JCap.images and JCap.imageIndex, so the frame opens on the image selected in
	    // the main program.
	    init();
	    validate();
	    setResizable(true);
	    
	    addWindowListener(new WindowListener() {
			public void windowClosing(WindowEvent e) {
				// closeWindow only saves the bounds and hides the frame; a running geotag server
				// is not stopped here.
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
	  }
	  
	  /** Init the dialog, should be called on a change of the data */
	  protected void init() {
		  // Resets to the empty state first, so a null or empty JCap.images leaves a disabled
		  // one-step scroll bar and a "No photos loaded" label.
		  current=0;
		  currentFile = null;
		  scroller.setEnabled(false);
		  scroller.setMaximum(1);
		  isTagged = false;

		  if (JCap.images != null && JCap.images.length > 0) {
			  scroller.setEnabled(true);
			  scroller.setMaximum(JCap.images.length);
			  // JCap.imageIndex must lie in 0..length-1, otherwise the array access below throws.
			  current = JCap.imageIndex;
			  currentFile = JCap.images[current];
			  isTagged = isTagged();
		  }
		  imageCache = new Hashtable();
		  // current already equals this value, so the adjustment listener returns early and the
		  // GUI is refreshed only once, by updateGUI below.
		  scroller.setValue(current);
		  
		  updateGUI();
	  }
	  
	  void scroller_adjustmentValueChanged(AdjustmentEvent e) {
	    int newPos = e.getValue ();
	    // Skips the reload when the value did not really change, as with the setValue call in
	    // init.
	    if (newPos == current) return;
	    isTagged = false;
	    current = newPos;
		if (JCap.images != null && JCap.images.length > 0) {
		    currentFile = JCap.images[current];
		    isTagged = isTagged();
		}
	    updateGUI();
	  }
	  
	  /** @return true when the current file is already geo tagged (taken from the mapInfo file) */
	  private boolean isTagged() {
		  // An image counts as tagged only when both the lon and lat properties give non-null
		  // objects from getInstance. A file holding lon alone, a missing map-info file or a read
		  // error all give false.
		  boolean isOk = false;

		  File mapInfo = Util.getMapInfoFile(currentFile);
		  
		  Properties mapInfos = new Properties();
		  try (FileInputStream in = new FileInputStream(mapInfo)) {
			  mapInfos.load(in);
			  Longitude lon = Longitude.getInstance(mapInfos.getProperty("lon"));
			  Latitude lat = Latitude.getInstance(mapInfos.getProperty("lat"));
			  if (lon != null && lat != null) {
				  isOk = true;
			  }
		  } catch (IOException ex) {
			  isOk = false;
		  }
		
		  return isOk;
	  }
	  
	  private void clearGUI() {
		  imageLabel.setText("");
		  imageLabel.setIcon(null);
	  }
	  
	  /**
	   * Refreshes labels first, then the geotag controls (which also send the current position to
	   * a running server), then the preview. An exception in one step skips the steps after it and
	   * is not passed on to the scroll handler or init.
	   */
	  private void updateGUI() {
		  try {
			  clearGUI();
			  updateLocationLabel();
			  updateTagLabel();
			  updateGeoTagGUI();
			  
			  startPreview();
		  } catch (Exception e) { 
			  // let it run to the end
		  }
	  }
	  
	  /** 
	   *  starts the geo tagging server
	   */
	  private void startServer() {
		  // Disabled so the user cannot start a second server during startup; the branches below
		  // re-enable it, on success only once the waiting thread sees the server running.
		  chkGeoTag.setEnabled(false);
		  
		  int port = getPortNumber();
		  // -1 means the port could not be read; getPortNumber has already shown the error, and
		  // only the controls are reset.
		  if (port > -1) {
			  try {
				  // If a server is still running, a thread polls every 100 ms until it stops and
				  // then calls startServer again, which then takes the else branch.
				  if (geoTagServer != null && geoTagServer.isRunning()) {
					  // wait for stopping the running server and restart it
					  new Thread() {
						  public void run() {
							  while (geoTagServer.isRunning()) {
								  try {
									sleep(100);
								} catch (InterruptedException e) { }
							  }
							  startServer();
						  }
					  }.start();
				  } else {
					  // create and start a new server with the current port number
					  geoTagServer = new GeoTagServer(port);
					  // The GeoTagServer constructor can throw the BindException or IOException
					  // handled below. On success this thread polls every 100 ms until the server
					  // runs, then opens the kml file, enables the tag buttons and re-enables the
					  // checkbox.
					  new Thread() {
						  public void run() {
							  while (!geoTagServer.isRunning()) {
								  try {
									sleep(100);
								} catch (InterruptedException e) { }
							  }
							  startGoogleEarth();
							  updateGeoTagGUI();
							  chkGeoTag.setEnabled(true);
						  }
					  }.start();
				  }
				  
				  // setAlwaysOnTop is looked up by reflection on java.awt.Window, so the frame can
				  // stay above the external viewer while tagging. The Class is cached in
				  // windowClassCache, which stopServer shares. A runtime without the method gets a
				  // warning, and tagging still works.
				  try {
					  Class c = windowClassCache;
					  if (c == null) {
						  try {
							  c = Class.forName("java.awt.Window");
						  } catch (ClassNotFoundException ex1) {
							  throw new NoClassDefFoundError(ex1.getMessage());
						  }
						  windowClassCache = c;
					  }
					  Method m = c.getMethod("setAlwaysOnTop", new Class[] { Boolean.TYPE });
					  m.invoke(this, new Object[] { new Boolean(true) } );
				  } catch (SecurityException ex1) {
				  } catch (NoSuchMethodException ex1) {
					  JOptionPane.showMessageDialog(this, 
							  "This Java version doesn't support displaying the geotag window always on top while geotagging.\n"+
							  "For enabling it, use at least Java 1.5 please!\nNevertheless, geotagging is still available.", 
							  "Obsolete Java version", JOptionPane.WARNING_MESSAGE);
				  } catch (IllegalAccessException ex1) {
				  } catch (InvocationTargetException ex1) {
				  }
			  } catch (IllegalArgumentException ex) {
					ex.getStackTrace();
					updateGeoTagGUI();
					chkGeoTag.setEnabled(true);
			  } catch (BindException ex) {
					// BindException is a subclass of IOException, so its catch must stay before
					// the IOException one for this port-specific message to appear.
					JOptionPane.showMessageDialog(FastAccessPanel.this, "Could not start Geotag server on port " + port + " .\n" +
							"You should try another port number and restart it.\n" +
							"For changing the port number see file: " + "config/GeoTag.kml", "Start error", JOptionPane.ERROR_MESSAGE);
					updateGeoTagGUI();
					chkGeoTag.setEnabled(true);
			  } catch (IOException ioe) {
					JOptionPane.showMessageDialog(FastAccessPanel.this, "Could not start Geotag server" + "\n" + "[IOException]",
							"Start error", JOptionPane.ERROR_MESSAGE);
					// Passes any partly set up server to stopServer, which also drops the
					// always-on-top state set above.
					stopServer();
					updateGeoTagGUI();
					chkGeoTag.setEnabled(true);
			  }
		  } else {
			  updateGeoTagGUI();
			  chkGeoTag.setEnabled(true);
		  }
	  }
	  
	  /** get the port number for the local geotag webserver from the given configuration file */
	  private int getPortNumber() {
		  String errorMsg = "Could not read the port number from file 'config/GeoTag.kml' for starting Geotag server.\n";
		  String errorTitle = "Reading port number failed";
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  int port = -1;
		  InputStream is = null;
		  try {
			  // no external entities or DTDs are resolved while parsing
			  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			  factory.setExpandEntityReferences(false);
			  is = getClass().getClassLoader().getResourceAsStream("config/GeoTag.kml");
			  if (is != null) {
				  DocumentBuilder builder = factory.newDocumentBuilder();
				  Document doc = builder.parse(is);
				  NodeList nodes = doc.getElementsByTagName("href");
				  if (nodes.getLength() > 0) {
					  try {
						  String sPort = nodes.item(0).getFirstChild().getNodeValue();
						  String toSearch = "//127.0.0.1:";
						  int begin = sPort.indexOf(toSearch);
						  if (begin == -1) throw new NumberFormatException();
						  int end = sPort.indexOf("/", begin+toSearch.length());
						  if (end == -1) throw new NumberFormatException();
						  sPort = sPort.substring(begin+toSearch.length(), end);
						  port = Math.abs(Integer.parseInt(sPort));
					  } catch (NumberFormatException e) {
						  JOptionPane.showMessageDialog(this, errorMsg + "[NumberFormatException]", 
								  errorTitle, JOptionPane.ERROR_MESSAGE);
					  } catch (DOMException e) {
						  JOptionPane.showMessageDialog(this, errorMsg + "[DOMException]", 
								  errorTitle, JOptionPane.ERROR_MESSAGE);
					  }
				  }
			  } else {
				  JOptionPane.showMessageDialog(this, errorMsg, 
						  errorTitle, JOptionPane.ERROR_MESSAGE);
			  }
		  } catch (ParserConfigurationException ex) {
			  JOptionPane.showMessageDialog(this, errorMsg + "[ParserConfigurationException]", 
					  errorTitle, JOptionPane.ERROR_MESSAGE);
		  } catch (SAXException ex) {
			  JOptionPane.showMessageDialog(this, errorMsg + "[SAXException]", 
					  errorTitle, JOptionPane.ERROR_MESSAGE);
		  } catch (IOException ex) {
			  JOptionPane.showMessageDialog(this, errorMsg + "[IOException]", 
					  errorTitle, JOptionPane.ERROR_MESSAGE);
		  } finally {
			  // The stream is closed on every outcome, including parse errors.
			  try { if (is != null) is.close(); } catch (IOException ex) { }
		  }
		  return port;
	  }
	  
	  /** starts Google Earth with an appropriate kml file */
	  private void startGoogleEarth() {
		  // Runs in its own thread so the wait for FileExecutor does not block the caller. The URL
		  // path is decoded from UTF-8 first, so for example "%20" in the path becomes a space
		  // before the File is made.
		  new Thread() {
			  public void run() {
				  URL url = getClass().getResource("/config/GeoTag.kml");
				  File kml = null;
				  try {
					  kml = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
				  } catch (UnsupportedEncodingException ex) {
					  System.err.println("UnsupportedEncodingException for: " + url);
				  }
				  FileExecutor fileExecutor = new FileExecutor(kml);
				  // Polls every 100 ms until the executor finishes. A non-empty error message is
				  // then shown together with the kml path, so the user can open the file by hand.
				  while (fileExecutor.isRunning()) {
					  try {
						sleep(100);
					} catch (InterruptedException e) { }
				  }
				  if (fileExecutor.getErrorMsg().length() > 0) {
					  showErrorMsg("The following error occurred while trying to start Google Earth:\n" + fileExecutor.getErrorMsg() +
							  "\nYou may try to open manually the following file in Google Earth:\n" + kml.getAbsolutePath(), 
							  "Error starting Google Earth");
				  }
			  }
		  }.start();
		  
	  }
	  
	  /** @return true while the geo tagging server runs, also while it hands over its delete when stopping */
	  boolean isServerRunning() {
		  // Package-visible check for callers outside this frame; a server object that exists but
		  // has stopped counts as not running.
		  return geoTagServer != null && geoTagServer.isRunning();
	  }

	  /** stops the geo tagging server in an extra thread */
	  protected void stopServer() {
		  // The stop and the wait happen in a thread so the UI stays responsive. The checkbox
		  // stays disabled until the server reports it has stopped, and then updateGeoTagGUI
		  // unticks it and disables the tag buttons.
		  if (geoTagServer != null) {
			  chkGeoTag.setEnabled(false);
			  new Thread() {
				  public void run() {
					  try {
						  geoTagServer.stopServer();
						  while (geoTagServer.isRunning()) {
							  sleep(100);
						  }
						  updateGeoTagGUI();
						  chkGeoTag.setEnabled(true);
					  } catch (InterruptedException e) {
						  e.printStackTrace();
					  }
				  }
			  }.start();
		  }

		  // Always-on-top is switched off even when no server existed; reflection failures are
		  // ignored here without a message.
		  try {
			  Class c = windowClassCache;
			  if (c == null) {
				  try {
					  c = Class.forName("java.awt.Window");
				  } catch (ClassNotFoundException ex1) {
					  throw new NoClassDefFoundError(ex1.getMessage());
				  }
				  windowClassCache = c;
			  }
			  Method m = c.getMethod("setAlwaysOnTop", new Class[] { Boolean.TYPE });
			  m.invoke(this, new Object[] { new Boolean(false) } );
		  } catch (SecurityException ex1) {
		  } catch (NoSuchMethodException ex1) {
		  } catch (IllegalAccessException ex1) {
		  } catch (InvocationTargetException ex1) {
		  }
	  }
	  
	  /**
	   * Acts only while the server runs and an image is selected. lon and lat are required; the
	   * second corner, the view-line points and the gmRange, gmTilt and gmHeading values are
	   * optional (null or ""). Without lon and lat, or if the map-info file cannot be read, the
	   * marker is hidden.
	   */
	  private void updateGeoTagServer() {
		  if (geoTagServer != null && currentFile != null && geoTagServer.isRunning()) {
			  File mapInfo = Util.getMapInfoFile(currentFile);
			  Properties mapInfos = new Properties();
			  try (FileInputStream in = new FileInputStream(mapInfo)) {
				  mapInfos.load(in);
				  Longitude lon = Longitude.getInstance(mapInfos.getProperty("lon"));
				  Latitude lat = Latitude.getInstance(mapInfos.getProperty("lat"));
				  Longitude lon2 = Longitude.getInstance(mapInfos.getProperty("lon2"));
				  Latitude lat2 = Latitude.getInstance(mapInfos.getProperty("lat2"));
				  Longitude lonV = Longitude.getInstance(mapInfos.getProperty("lonV"));
				  Latitude latV = Latitude.getInstance(mapInfos.getProperty("latV"));
				  Longitude lonV2 = Longitude.getInstance(mapInfos.getProperty("lonV2"));
				  Latitude latV2 = Latitude.getInstance(mapInfos.getProperty("latV2"));
				  if (lon != null && lat != null) {
					  // The location label text, such as " photo.jpg (1/12)", is sent as the
					  // marker's name.
					  geoTagServer.showCurrent(locationLabel.getText(), lon, lat, lon2, lat2,
							  lonV, latV, lonV2, latV2,
							  mapInfos.getProperty("gmRange",""), 
							  mapInfos.getProperty("gmTilt",""), 
							  mapInfos.getProperty("gmHeading",""));
				  } else {
					  geoTagServer.hideCurrent();
				  }
			  } catch (IOException ex) {
				  geoTagServer.hideCurrent();
			  }
		  }
	  }
	  
	  private void showErrorMsg(String errMsg, String errTitle) {
		  JOptionPane.showMessageDialog(this, errMsg, 
				  errTitle, JOptionPane.ERROR_MESSAGE);
	  }
	  
	  /**
	   * The one place that aligns the controls with the actual server state. It also sends the
	   * current image's stored position, so calling it after a scroll moves the marker as well.
	   */
	  private void updateGeoTagGUI() {
		  boolean isRunning = (geoTagServer != null && geoTagServer.isRunning());
		  chkGeoTag.setSelected(isRunning);
		  btnGeoTagThis.setEnabled(isRunning);
		  btnGeoTagAll.setEnabled(isRunning);
		  btnTagMode.setEnabled(isRunning);
		  updateModeIcon();
		  updateGeoTagServer();
	  }
	  
	  /**
	   * Replaces the just-tagged icon set by geoTagThis and geoTagAll, for example after a scroll
	   * or a mode toggle.
	   */
	  private void updateTagLabel() {
		  if (isTagged) {
			  tagLabel.setIcon(iconTagged);
			  tagLabel.setToolTipText("This item is already geotagged.");
		  } else {
			  tagLabel.setIcon(iconNotTagged);
			  tagLabel.setToolTipText("This item is not yet geotagged.");
		  }
	  }
	  
	  /**
	   * Shows the file name with a 1-based position: index 0 of 12 gives " photo.jpg (1/12)". For
	   * map files it shows the parent folder's name instead. It relies on JCap.images being
	   * non-null whenever currentFile is set, which init and the scroll handler ensure.
	   */
	  private void updateLocationLabel() {
		  if (currentFile != null) {
			  if (JCap.images.length > 0) {
				  String toShow = currentFile.getName();
				  if (Util.isMapFileName(toShow)) {
					  toShow = currentFile.getParentFile().getName();
				  }
				  locationLabel.setText(" " + toShow + " (" + (current+1) + "/" + JCap.images.length + ")");
			  } else {
				  locationLabel.setText("No photos loaded");
			  }
		  } else {
			  locationLabel.setText("No photos loaded");
		  }
	  }
		  
	  /**
	   * Called on the UI thread from startPreview and on the loader thread from its loop
	   * condition; on a cache hit it shows the cached preview at once.
	   */
	  private boolean loadedFromImageCache()
	  {
		Image cachedImage=(Image)imageCache.get(currentFile);
		if (cachedImage==null)
		    return(false);

		imageLabel.setText("");
		imageLabel.setIcon(new ImageIcon(cachedImage));  
		return(true);
	  }

	  /**
	   * Tags the current image with the server's last view center, bounds, range, tilt and heading
	   * in the current mode. On success it resends the position so the viewer shows the new tag; a
	   * failed tag changes nothing.
	   */
	  private void geoTagThis() {
		  if (geoTagServer != null) {
			  double lon = geoTagServer.getLastCenterLon();
			  double lat = geoTagServer.getLastCenterLat();
			  if (jcap.geoTagImage(current, tagMode, 
					  lon, lat, 
					  geoTagServer.getWest(), geoTagServer.getSouth(), 
					  geoTagServer.getEast(), geoTagServer.getNorth(), 
					  geoTagServer.getRange(), geoTagServer.getTilt(), 
					  geoTagServer.getHeading())) {
				  tagLabel.setIcon(iconJustTagged);
				  tagLabel.setToolTipText("This item was successfully geotagged.");
				  isTagged = true;
				  updateGeoTagServer();
			  }
		  }
	  }
	
	  /**
	   * All view values are read once, before the confirm dialog, so every image gets the same
	   * position even if the view moves while the dialog is open.
	   */
	  private void geoTagAll() {
		  if (geoTagServer != null && JCap.images != null) {
			  double lon = geoTagServer.getLastCenterLon();
			  double lat = geoTagServer.getLastCenterLat();
			  double west = geoTagServer.getWest();
			  double south =  geoTagServer.getSouth();
			  double east = geoTagServer.getEast();
			  double north = geoTagServer.getNorth();
			  String range = geoTagServer.getRange();
			  String tilt = geoTagServer.getTilt();
			  String heading = geoTagServer.getHeading();
			  if (JOptionPane.showConfirmDialog(FastAccessPanel.this, 
					  "Do you you really want to geotag all photos with this position?",
					  "Geotag all photos", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				  int notOk = 0;
				  // Walks the indexes from length-1 down to 0 (i-1), counting in notOk each image
				  // that geoTagImage rejects.
				  for (int i=JCap.images.length; i>0; i--) {
					  if (!jcap.geoTagImage(i-1, tagMode, 
							  lon, lat, west, south, east, north, range, tilt, heading)) {
						  notOk++;
					  }
				  }
				  String msg = "No item was geotagged";
				  // There are three outcomes: all images failed keeps "No item was geotagged";
				  // none failed marks the current image as tagged; a partial result re-reads the
				  // current file. For example, 10 images with 3 failures gives "Only 7 of 10 were
				  // successfully geotagged."
				  if (notOk < JCap.images.length) {
					  if (notOk == 0) {
						  isTagged = true;
						  msg = "All items were successfully geotagged.";
						  tagLabel.setToolTipText(msg);
						  tagLabel.setIcon(iconJustTagged);
					  } else {
						  isTagged = isTagged();
						  msg = "Only " + (JCap.images.length-notOk) + " of "+
						  JCap.images.length + " were successfully geotagged.";
						  tagLabel.setToolTipText(msg);
						  updateTagLabel();
					  }
					  if (isTagged) {
						  updateGeoTagServer();
					  }
				  }
				  JOptionPane.showMessageDialog(FastAccessPanel.this, msg, 
						  "Geotag result", JOptionPane.INFORMATION_MESSAGE);
			  }
		  }
	  }

	  /**
	   * Any value other than point or area falls back to point, so the cycle always ends at a
	   * valid mode.
	   */
	  private void toggleMode() {
		  if (tagMode == MODE_POINT) {
			  tagMode = MODE_AREA;
		  } else if (tagMode == MODE_AREA) {
			  tagMode = MODE_LINE;
		  } else {
			  tagMode = MODE_POINT;
		  }
		  updateModeIcon();
		  updateTagLabel();
	  }
	  
	  private void updateModeIcon() {
		  if (tagMode == MODE_AREA) {
			  btnTagMode.setIcon(iconModeArea);
		  } else if (tagMode == MODE_LINE) {
			  btnTagMode.setIcon(iconModeLine);
		  } else {
			  btnTagMode.setIcon(iconModePoint);
		  }
		  // Requests focus for this frame in its window after each icon change.
		  requestFocusInWindow();
	  }
	  
	  /**
	   * A cached preview is shown at once. Otherwise the label shows "Loading..." and a loader
	   * starts only if none is running; a loader that is already running picks up the new
	   * currentFile through its loop condition.
	   */
	  private void startPreview()
	  {
		if (loadedFromImageCache())
			return;

		imageLabel.setIcon(null);
		imageLabel.setText("Loading...");

		if (displayThread==null) {
		    displayThread=new Thread() {
			    File loadFile;

			    public void run() {
				Image im=null;
				try
			    {
				// Loads and shows one file, then repeats while the selection moved during loading
				// and the new file is not cached. For example, scrolling from 3 to 4 to 5 while 3
				// loads makes the loader load 5 next and skip 4.
				do

				    {
					    
					if (currentFile==null) return;
					loadFile=currentFile;

					Image ip=Util.loadImage(loadFile);

					// A width or height of -1 means the dimensions are unknown, and this is
					// treated as a failed load.
					if (ip.getWidth(null)!=-1 && ip.getHeight(null)!=-1) {
						im = Util.scaleDown(ip, previewDim, null);
						
						// store
						imageCache.put(loadFile,im);
    
						// show
						imageLabel.setIcon(new ImageIcon(im));  
						// Frees the full-size image's resources; only the scaled copy is kept in
						// the cache.
						ip.flush();
						imageLabel.setText("");
					} else {
						imageLabel.setText("Can't load photo");
					}
				    }
				while (loadFile!=currentFile && !loadedFromImageCache());
			    }
				catch (Throwable ex)
			    {
					// Catches Throwable, so errors such as running out of memory also show in the
					// label instead of ending the thread with no message.
					imageLabel.setText("Can't load photo: "+ex.toString());
				ex.printStackTrace(System.out);
			    }
				finally {
					// Clearing the reference on every exit, including errors, lets the next
					// startPreview start a fresh loader; a file made current after the loop's last
					// check is loaded by one started here.
					displayThread = null;
					// Clearing the reference in finally also runs on the early return for a null
					// file.
					if (currentFile != null && currentFile != loadFile) SwingUtilities.invokeLater(new Runnable() {
						public void run() { startPreview(); }
					});
				}
			    }
		    };
		    
		    displayThread.start();
		}
	  }

	  /**
	   * Saves the bounds to JCap.prop, with width and height as decimal strings such as "320",
	   * then hides the frame. The frame is not disposed, so its state is kept for the next show.
	   */
	  public void closeWindow() {

		  Rectangle r = getBounds();

		  Util.saveWindowPosition("PosMapFastAccessX", "PosMapFastAccessY", r);
		  JCap.prop.setProperty("PosMapFastAccessW", new Integer(r.width).toString());
		  JCap.prop.setProperty("PosMapFastAccessH", new Integer(r.height).toString());

		  setVisible(false);

	  }
}
