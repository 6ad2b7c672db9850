package com.lorleria.jcap;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;
import com.lorleria.jcap.geo.Trackpoint;
import com.lorleria.jcap.geo.TrackpointComparator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A JDialog to import a tracklog file: each photo of the current folder gets the
 * position of the trackpoint nearest to its camera time, corrected by the time shift.
 */
public class TracklogPanel extends JDialog implements Closable {
    JPanel textBlock = new JPanel();
    JPanel inputPanel = new JPanel();
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

    JTextField fileField = new JTextField();
    JButton btnChooseFile = new JButton("...");
    JLabel timeImportLabel = new JLabel("EXIF timestamp");
    JTextField timestampField = new JTextField();
    /**
     * The order of these entries must match the values of setBoxTimeShift and addOffset.
     */
    String[] timeShiftFormats = { "none", "negative", "positive" };
    JComboBox boxTimeShift = new JComboBox(timeShiftFormats);
    JTextField timeShiftField = new JTextField();

    PositionMap pm = null;

    // The date of a tracklog line, as Trackpoint prints it
    private static final String TP_DATE_PATTERN = "dd.MM.yyyy HH:mm:ss";

    /**
     * Creates an instance of TracklogPanel.
     * @param _pm PositionMap object
     */
    public TracklogPanel(PositionMap _pm) {
        super(_pm, true);
        pm = _pm;

        textBlock.setLayout(new RiverLayout());
        textBlock.setBorder(BorderFactory.createTitledBorder("Tracklog file"));
        textBlock.add("left", new JLabel("One trackpoint a line:"));
        textBlock.add("br left", new JLabel(TP_DATE_PATTERN + " LAT LON ALT"));
        textBlock.add("br left", new JLabel("LAT, LON in signed decimal degrees, lines starting with # are skipped."));

        // Fill fields with the values of the last run
        fileField.setText(JCap.prop.getProperty("PosMapTracklogFile", ""));
        timestampField.setText(JCap.prop.getProperty("PosMapTracklogTimestamp", "yyyy:MM:dd HH:mm:ss"));
        Util.setSelectedIndex(boxTimeShift, "PosMapTracklogShiftBox", 0);
        timeShiftField.setText(JCap.prop.getProperty("PosMapTracklogShift", "00:00:00"));
        fileField.setPreferredSize(new Dimension(240, 20));
        timestampField.setPreferredSize(new Dimension(160, 20));
        timeShiftField.setPreferredSize(new Dimension(80, 20));
        btnChooseFile.setPreferredSize(new Dimension(26, 20));

        JButton btnTimeSync = new JButton("Auto time sync...");
        btnTimeSync.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showTimeSyncPanel();
            }
        });
        btnChooseFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseFile();
            }
        });

        inputPanel.setLayout(new RiverLayout());
        inputPanel.setBorder(BorderFactory.createTitledBorder("Input"));
        inputPanel.add("left", new JLabel("Tracklog file"));
        inputPanel.add("tab", fileField);
        inputPanel.add("tab", btnChooseFile);
        inputPanel.add("br left", timeImportLabel);
        inputPanel.add("tab", timestampField);
        inputPanel.add("br left", new JLabel("Time shift"));
        inputPanel.add("tab", boxTimeShift);
        inputPanel.add(timeShiftField);
        inputPanel.add(new JLabel("hh:mm:ss"));
        inputPanel.add("br left", javax.swing.Box.createHorizontalStrut(5));
        inputPanel.add("tab", btnTimeSync);
        inputPanel.validate();

        JButton btnImport = new JButton("Import");
        btnImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importTracklog();
            }
        });
        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeWindow();
            }
        });
        buttonPanel.add(btnImport);
        buttonPanel.add(btnClose);

        getContentPane().setLayout(new BorderLayout());
        setTitle("Import tracklog file");
        getContentPane().add(textBlock, BorderLayout.NORTH);
        getContentPane().add(inputPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        validate();
        setResizable(false);

        WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
    }

    /**
     * Lets the user pick the tracklog file.
     */
    private void chooseFile() {
        // A file path as start makes the chooser open its folder.
        JFileChooser chooser = new JFileChooser(fileField.getText());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            fileField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Opens the time synchronisation, which fills in the time shift.
     */
    private void showTimeSyncPanel() {
        TimeSyncPanel timeSyncPanel = new TimeSyncPanel(this);
        Point location = Util.getLocation(pm, "PosMapTimeSyncX", "PosMapTimeSyncY");
        timeSyncPanel.setLocation(location.x, location.y);
        timeSyncPanel.pack();
        timeSyncPanel.setVisible(true);
    }

    /**
     * Returns the formatter of a timestamp pattern.
     * @throws IllegalArgumentException if the pattern is invalid
     */
    public SimpleDateFormat checkTimeStamp(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    /**
     * Returns the pattern of the EXIF date.
     */
    public String getExifTimestamp() {
        return timestampField.getText();
    }

    public String getTimeImportLabelText() {
        return timeImportLabel.getText();
    }

    /**
     * Sets the direction of the time shift: 0 none, 1 negative, 2 positive.
     */
    public void setBoxTimeShift(int i) {
        boxTimeShift.setSelectedIndex(i);
    }

    /**
     * Sets the size of the time shift in whole seconds as hh:mm:ss (hh may exceed 23).
     */
    public void setTimeShift(long millis) {
        long secs = millis / 1000;
        timeShiftField.setText(add0For1Digit(secs / 3600) + ":" + add0For1Digit(secs / 60 % 60)
                               + ":" + add0For1Digit(secs % 60));
    }

    private static String add0For1Digit(long l) {
        if (l < 10) { return "0" + l; }
        return "" + l;
    }

    /**
     * Returns the time shift field in seconds.
     * @throws NumberFormatException if the field is not hh:mm:ss
     */
    private long getTimeShift() {
        String[] hms = timeShiftField.getText().trim().split(":");
        if (hms.length != 3) {
            throw new NumberFormatException(timeShiftField.getText());
        }
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    /**
     * Turns camera time into GPS time: plus the time shift when positive, minus when
     * negative. The given calendar is changed and returned.
     */
    public GregorianCalendar addOffset(GregorianCalendar cameraTime) {
        if (boxTimeShift.getSelectedIndex() == 2) {
            cameraTime.setTimeInMillis(cameraTime.getTimeInMillis() + getTimeShift() * 1000);
        } else if (boxTimeShift.getSelectedIndex() == 1) {
            cameraTime.setTimeInMillis(cameraTime.getTimeInMillis() - getTimeShift() * 1000);
        }
        return cameraTime;
    }

    /**
     * Reads the trackpoints of a tracklog file, sorted by time.
     */
    private List readTracklog(File file) throws IOException, TrackpointFormatException {
        List trackpoints = new ArrayList();
        SimpleDateFormat sdf = new SimpleDateFormat(TP_DATE_PATTERN);
        sdf.setLenient(false);
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            int lineNumber = 0;
            while ((line = in.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                Trackpoint tp = null;
                try {
                    if (fields.length == 5) {
                        tp = new Trackpoint(Latitude.getInstance(Double.parseDouble(fields[2])),
                                            Longitude.getInstance(Double.parseDouble(fields[3])),
                                            sdf.parse(fields[0] + " " + fields[1]),
                                            Float.parseFloat(fields[4]));
                    }
                } catch (NumberFormatException ex) {
                } catch (ParseException ex) {
                }
                // Latitude and Longitude give null for values out of range
                if (tp == null || tp.getLatitude() == null || tp.getLongitude() == null) {
                    throw new TrackpointFormatException("Line " + lineNumber + " is not formatted as '"
                        + TP_DATE_PATTERN + " LAT LON ALT': " + line);
                }
                trackpoints.add(tp);
            }
        } finally {
            in.close();
        }
        Collections.sort(trackpoints, new TrackpointComparator());
        return trackpoints;
    }

    /**
     * Writes into the meta file of each photo of the current folder the position of the
     * trackpoint nearest to its GPS time, when this lies within the time of the tracklog.
     * The whole file is read before anything is written.
     * @return the number of photos that got a position
     */
    int importTracklog(File tracklog) throws IOException, TrackpointFormatException {
        List trackpoints = readTracklog(tracklog);
        List imported = new ArrayList();
        if (JCap.images == null || trackpoints.isEmpty()) {
            return 0;
        }
        long first = ((Trackpoint) trackpoints.get(0)).getCalendar().getTimeInMillis();
        long last = ((Trackpoint) trackpoints.get(trackpoints.size() - 1)).getCalendar().getTimeInMillis();
        for (int n = 0; n < JCap.images.length; n++) {
            File photo = JCap.images[n];
            // Folders and maps stand for folders, not for photos
            if (photo == null || photo.isDirectory() || Util.isMapFile(photo)) {
                continue;
            }
            GregorianCalendar gpsTime = addOffset(TimeSyncPanel.getPhotoDate(photo, this));
            // getPhotoDate sets 500 ms; trackpoints have whole seconds
            gpsTime.set(Calendar.MILLISECOND, 0);
            long time = gpsTime.getTimeInMillis();
            if (time < first || time > last) {
                continue;
            }
            Trackpoint nearest = null;
            for (int i = 0; i < trackpoints.size(); i++) {
                Trackpoint tp = (Trackpoint) trackpoints.get(i);
                if (nearest == null || Math.abs(tp.getCalendar().getTimeInMillis() - time)
                        < Math.abs(nearest.getCalendar().getTimeInMillis() - time)) {
                    nearest = tp;
                }
            }
            File file = Util.getMapInfoFile(photo);
            Properties mapInfos = new Properties();
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    mapInfos.load(in);
                } finally {
                    in.close();
                }
            }
            mapInfos.setProperty("lat", nearest.getLatitude().getDDMMSSc());
            mapInfos.setProperty("lon", nearest.getLongitude().getDDDMMSSc());
            FileOutputStream out = new FileOutputStream(file);
            try {
                mapInfos.store(out, "mapInfo");
            } finally {
                out.close();
            }
            imported.add(file);
        }
        // The x/y follow the new lon/lat as after an EXIF import
        if (!imported.isEmpty() && pm.isMapCalibrated()) {
            for (int n = 0; n < imported.size(); n++) {
                pm.convertLonLat2XY((File) imported.get(n));
            }
            pm.updateCurrentPoints();
            pm.updateCurrentPoint();
            pm.updateCursorPoint();
        }
        return imported.size();
    }

    /**
     * Imports the tracklog file and tells the result.
     */
    private void importTracklog() {
        saveFields();
        String title = "Import tracklog file";
        try {
            int count = importTracklog(new File(fileField.getText()));
            String stdMess = new StringBuffer().append("Positions of ").append(count)
                .append(" photos were imported from the tracklog to meta files.\n").toString();
            if (count == 0 || pm.isMapCalibrated()) {
                JOptionPane.showMessageDialog(this, stdMess, title, JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, stdMess + "Please set reference point and distance in order to adapt x/y datas.", title, JOptionPane.WARNING_MESSAGE);
            }
        } catch (TrackpointFormatException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage() + "\nNothing imported.", "Tracklog format error", JOptionPane.WARNING_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Import failed: " + ex.getMessage(), title, JOptionPane.WARNING_MESSAGE);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Please enter the time shift as hh:mm:ss.", "Invalid time shift", JOptionPane.WARNING_MESSAGE);
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(this, "Invalid timestamp pattern!\nPlease enter a valid timestamp pattern into the '"
                + getTimeImportLabelText() + "' field.", "Invalid timestamp pattern", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Keeps the fields for the next run.
     */
    private void saveFields() {
        JCap.prop.setProperty("PosMapTracklogFile", fileField.getText());
        JCap.prop.setProperty("PosMapTracklogTimestamp", timestampField.getText());
        JCap.prop.setProperty("PosMapTracklogShiftBox", "" + boxTimeShift.getSelectedIndex());
        JCap.prop.setProperty("PosMapTracklogShift", timeShiftField.getText());
    }

    /**
     * Closes the window.
     */
    public void closeWindow() {
        saveFields();
        Util.saveWindowPosition("PosMapTracklogX", "PosMapTracklogY", this.getBounds());
        this.dispose();
    }
}
