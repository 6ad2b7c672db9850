/*
 * Window that guides fetching a map through a homepage in the browser and then downloading it.
 * Clicking the link label opens the page with a session id and, if chosen, the last map's view
 * settings; when position points should be shown they are first uploaded by a MarkersUploader on a
 * background thread and the browser opens afterwards. The download button starts a MapDownloader,
 * and another thread polls it every 500 ms to enable the button again when it stops working.
 * Checkbox states go to JCap.prop on download and on close, where any running download is
 * cancelled.
 */
package com.lorleria.jcap;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A JFrame to provide access to JCapPM's homepage with maps from Google Maps.
 */
public class MapDownloadPanel extends JFrame  implements com.lorleria.jcap.Closable {
    private JPanel textBlock = new JPanel();
    private JButton btnDownload;
    private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private PositionMap pm = null;
    /**
     * Both workers stay null until first used; openBrowser reads the last uploader and closeWindow
     * cancels the last downloader.
     */
    private MapDownloader mapDownloader = null;
    private MarkersUploader markersUploader = null;
    private JCheckBox remember = new JCheckBox("remember last downloaded map when going online next time");
    private JCheckBox showMarkers = new JCheckBox("show position points");
    private JLabel mapPage = new JLabel("JCapPM's homepage");
    /**
     * Base page address; openBrowser appends the query parameters.
     */
    private String link = "http://maps-home.example/GoogleMaps/index.php";
    /**
     * True from the start of a marker upload until the browser has been opened; link clicks are
     * ignored meanwhile.
     */
    private boolean isPreparing = false;


    /**
     * Creates an instance of MapDownloadPanel.
     * @param _pm PositionMap instance
     */
    public MapDownloadPanel(PositionMap _pm) {
        pm = _pm;
        isPreparing = false;

        btnDownload = new JButton("Download map");
        btnDownload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                downloadMap();
            }
        });

        textBlock.setLayout(new RiverLayout());
        textBlock.setBorder(BorderFactory.createTitledBorder("Steps to get a map"));
        textBlock.add("left", new JLabel("1)"));
        textBlock.add("tab",new JLabel("Go to JCapPM's homepage and choose there your map. Just click the following link:"));
        textBlock.add("br",   javax.swing.Box.createVerticalStrut(3));
        textBlock.add("tab",  mapPage);
        textBlock.add("tab",  showMarkers);
        showMarkers.setToolTipText("let you adapt the map online for fitting all position points on the map");
        textBlock.add("br",   new JLabel("2)"));
        textBlock.add("tab",  new JLabel("Save your map by clicking \"save map\" on JCapPM's homepage."));
        textBlock.add("br",   new JLabel("3)"));
        textBlock.add("tab",  new JLabel("Return here and download the map by clicking the following button:"));
        textBlock.add("br",   javax.swing.Box.createVerticalStrut(3));
        textBlock.add("tab",  btnDownload);
        textBlock.add("tab",  remember);
        remember.setToolTipText("JCapPM's homepage will show you the last downloaded map");
        
        // Initial check states come from Util with the same property keys that saveSettings
        // writes.
        Util.setSelected(remember, "PosMapRememberLastMap", true);
        Util.setSelected(showMarkers, "PosMapGMshowMarkers", false);

        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeWindow();
            }
        });
        buttonPanel.add(btnClose);

        mapPage.setToolTipText(link);
        mapPage.setForeground(Color.blue);
        mapPage.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                // The cursor is changed on the whole frame while the pointer is over the label and
                // reset when it leaves.
                MapDownloadPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
            public void mouseExited(MouseEvent e) {
                MapDownloadPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            public void mouseClicked(MouseEvent e) {
                if (!isPreparing) prepareOpenBrowser();
            }
        });

        getContentPane().setLayout(new BorderLayout());
        setTitle("Download map");
        setIconImage(new ImageIcon(this.getClass().getResource("/images/icon.gif")).getImage());

        getContentPane().add(textBlock, BorderLayout.NORTH);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        validate();
        setResizable(false);
        addWindowListener(new java.awt.event.WindowListener() {
            public void windowClosing(final java.awt.event.WindowEvent e) {
                closeWindow();
            }
            public void windowClosed(final java.awt.event.WindowEvent e) {}
            public void windowOpened(final java.awt.event.WindowEvent e) {}
            public void windowIconified(java.awt.event.WindowEvent e)    {}
            public void windowDeiconified(java.awt.event.WindowEvent e)  {}
            public void windowActivated(java.awt.event.WindowEvent e)    {}
            public void windowDeactivated(java.awt.event.WindowEvent e)  {}
        });
        WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
    }

    /**
     * Downloads the map from the server.
     */
    private void downloadMap() {
        // Disabling the button keeps a second download from starting; settings are written before
        // the downloader is created.
        btnDownload.setEnabled(false);
        saveSettings();
        mapDownloader = new MapDownloader(pm, this);
        // Watcher thread polls every 500 ms, ignoring interruptions, and enables the button again
        // once isWorking is false.
        new Thread() {
            public void run() {
                while (mapDownloader.isWorking()) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {}
                }
                btnDownload.setEnabled(true);
            }
        }.start();
    }

    /**
     * Opens the homepage, uploading the position points first if they should be shown.
     */
    private void prepareOpenBrowser() {
        // The checkbox decides whether an upload must finish before the page opens.
        if (showMarkers.isSelected())
            uploadMarkers();
        else
            openBrowser();
    }

    /**
     * Uploads the position points and opens the homepage when done.
     */
    private void uploadMarkers() {
        isPreparing = true;
        // Gray marks the link as busy until the upload thread has opened the browser.
        mapPage.setForeground(Color.gray);
        markersUploader = new MarkersUploader(this);
        new Thread() {
            public void run() {
                while (markersUploader.isWorking()) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {}
                }
                // The browser opens even if the upload reported errors; openBrowser then just
                // leaves out the marker flag.
                openBrowser();
                isPreparing = false;
                mapPage.setForeground(Color.blue);
            }
        }.start();
    }

    /**
     * Opens JCapPM's homepage in a web browser.
     */
    private void openBrowser() {
        // For example, with markers uploaded and remember off the result is the base address plus
        // ?sid=<id>&u=1.
        String dynLink = link + "?sid="+JCap.getJCapSessionId();
        // The marker flag needs the checkbox, an uploader with markers and no upload errors.
        if (showMarkers.isSelected() && markersUploader != null && markersUploader.hasMarkers() && !markersUploader.isErrors())
        	dynLink = dynLink + "&u=1";	
        if (remember.isSelected()) {
            // Stored coordinates are cut to 14 characters, so -122.4194155323 is sent as
            // -122.419415532; missing properties add empty values such as &z=.
            dynLink = dynLink + "&lon="+cut(JCap.prop.getProperty("PosMapLMlon", ""), 14);
            dynLink = dynLink + "&lat="+cut(JCap.prop.getProperty("PosMapLMlat", ""), 14);
            dynLink = dynLink + "&z="+JCap.prop.getProperty("PosMapLMzoom", "");
            dynLink = dynLink + "&t="+JCap.prop.getProperty("PosMapLMmapType", "");
            dynLink = dynLink + "&w="+JCap.prop.getProperty("PosMapLMmapWidth", "");
            dynLink = dynLink + "&h="+JCap.prop.getProperty("PosMapLMmapHeight", "");
        }
        try {
            BrowserLauncher.openURL(dynLink);
        } catch (IOException ex) {
            // A launch failure is only printed; the user gets no dialog here.
            System.out.println("error in openBrowser: "+ex.toString());
        }
    }    

    /**
     * Cuts a limited number of digits from a string.
     * @param text String to be used
     * @param len  length for the string
     * @return String for the length given
     */
    private String cut(String text, int len) {
        // Texts of at most len characters are returned unchanged.
        if (text.length() > len)
            text = text.substring(0, len);
        return text;
    }    

    /**
     * Saves dialog settings to properties instance of JCap.
     */
    private void saveSettings() {
        // Each state is stored as the string form of Util.getSelected.
        JCap.prop.setProperty("PosMapRememberLastMap", Util.getSelected(remember)+"");
        JCap.prop.setProperty("PosMapGMshowMarkers", Util.getSelected(showMarkers)+"");
    }

    /**
     * Closes the window.
     */
    public void closeWindow() {
        // Only a download is cancelled; a running marker upload thread keeps going after the frame
        // is disposed.
        if (mapDownloader != null) mapDownloader.cancel();
        Util.saveWindowPosition("PosMapDownloadMapX", "PosMapDownloadMapY", this.getBounds());
        saveSettings();
        this.setVisible(false);
        this.dispose();
    }
}
