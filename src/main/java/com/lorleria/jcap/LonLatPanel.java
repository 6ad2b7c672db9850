/*
 * Modal dialog for entering the latitude and longitude of the map's reference point, with text
 * fields for the number and radio buttons for the hemisphere. The constructor lays out the format
 * hints and pre-fills the inputs from the owning PositionMap's mapLonLat. On Save the hemisphere
 * letter and field text are parsed into Latitude and Longitude objects, written with the cursor
 * point's coordinates into mapLonLat and saved to file, after which the PositionMap menus and
 * reference point are refreshed. The dialog is not shown by its constructor, so the caller makes
 * it visible.
 */
package com.lorleria.jcap;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A JDialog to set longitude and latitude of a reference point.
 */
public class LonLatPanel extends JDialog implements com.lorleria.jcap.Closable  {
    JPanel textBlock = new JPanel();
    JPanel inputPanel = new JPanel();
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

    JLabel latLabel = new JLabel("Latitude");
    JLabel lonLabel = new JLabel("Longitude");
    JTextField latField = new JTextField();
    JTextField lonField = new JTextField();
    /**
     * Each group keeps one hemisphere selected; the defaults N and W only last until pre-filling
     * or the user changes them.
     */
    ButtonGroup bgNS = new ButtonGroup();
    JRadioButton rbN = new JRadioButton("N", true);
    JRadioButton rbS = new JRadioButton("S", false);
    ButtonGroup bgEW = new ButtonGroup();
    JRadioButton rbE = new JRadioButton("E", false);
    JRadioButton rbW = new JRadioButton("W", true);

    /**
     * Owner whose mapLonLat and cursorPoint are read when pre-filling and written when saving.
     */
    public PositionMap pm = null;


    /**
     * Creates an instance of LonLatPanel.
     * @param _pm PositionMap object
     */
    public LonLatPanel(PositionMap _pm) {
        // The PositionMap is the dialog owner and the dialog is modal, so the map window is
        // blocked until it closes.
        super(_pm, true);
        pm = _pm;
        textBlock.setLayout(new RiverLayout());
        textBlock.setBorder(BorderFactory.createTitledBorder("Ranges"));
        textBlock.add("left", new JLabel("DD"));
        textBlock.add("tab", new JLabel("= 0-89"));
        textBlock.add("tab", new JLabel("Degrees (latitude)"));
        textBlock.add("br left", new JLabel("DDD"));
        textBlock.add("tab", new JLabel("= 00-179"));
        textBlock.add("tab", new JLabel("Degrees (longitude)"));
        textBlock.add("br left", javax.swing.Box.createHorizontalStrut(5));
        textBlock.add("tab", new JLabel("(0-179 for DDD.c)"));
        textBlock.add("br left", new JLabel("MM"));
        textBlock.add("tab", new JLabel("= 00-59"));
        textBlock.add("tab", new JLabel("Minutes"));
        textBlock.add("br left", new JLabel("SS"));
        textBlock.add("tab", new JLabel("= 00-59"));
        textBlock.add("tab", new JLabel("Seconds"));
        textBlock.add("br left", new JLabel("c"));
        textBlock.add("tab", new JLabel("= 0-999999"));
        textBlock.add("tab", new JLabel("Decimales (optional)"));

        latLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        lonLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // All four size properties are set so the layouts keep both fields at exactly 120 by 20.
        latField.setSize(new Dimension(120, 20));
        latField.setPreferredSize(new Dimension(120, 20));
        latField.setMinimumSize(new Dimension(120, 20));
        latField.setMaximumSize(new Dimension(120, 20));
        lonField.setSize(new Dimension(120, 20));
        lonField.setPreferredSize(new Dimension(120, 20));
        lonField.setMinimumSize(new Dimension(120, 20));
        lonField.setMaximumSize(new Dimension(120, 20));
        bgNS.add(rbN);
        bgNS.add(rbS);
        bgEW.add(rbE);
        bgEW.add(rbW);

        inputPanel.setLayout(new RiverLayout());
        inputPanel.setBorder(BorderFactory.createTitledBorder("Input"));
        inputPanel.add("left", latLabel);
        inputPanel.add("tab", latField);
        inputPanel.add("tab", rbN);
        inputPanel.add("tab", rbS);
        inputPanel.add("br left", new JLabel("Formats"));
        inputPanel.add("tab", new JLabel("DD.c"));
        inputPanel.add("br left", javax.swing.Box.createRigidArea(new Dimension(5,5)));
        inputPanel.add("tab", new JLabel("DDMM.c"));
        inputPanel.add("br left", javax.swing.Box.createRigidArea(new Dimension(5,5)));
        inputPanel.add("tab", new JLabel("DDMMSS.c"));
        inputPanel.add("p", javax.swing.Box.createRigidArea(new Dimension(5,5)));

        inputPanel.add("br left", lonLabel);
        inputPanel.add("tab", lonField);
        inputPanel.add("tab", rbE);
        inputPanel.add("tab", rbW);
        inputPanel.add("br left", new JLabel("Formats"));
        inputPanel.add("tab", new JLabel("DDD.c"));
        inputPanel.add("br left", javax.swing.Box.createRigidArea(new Dimension(5,5)));
        inputPanel.add("tab", new JLabel("DDDMM.c"));
        inputPanel.add("br left", javax.swing.Box.createRigidArea(new Dimension(5,5)));
        inputPanel.add("tab", new JLabel("DDDMMSS.c"));
        inputPanel.validate();

        JButton btnSave = new JButton("Save");
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveLonLat();
            }
        });
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeWindow();
            }
        });
        buttonPanel.add(btnSave);
        buttonPanel.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        setTitle("Reference point");

        getContentPane().add(textBlock, BorderLayout.NORTH);
        getContentPane().add(inputPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // fill fields with current data
        if (this.pm.mapLonLat.getCLatitude() != null ) {
            // The formatted value starts with the hemisphere letter: it is cut off for the text
            // field and used only to pick the radio button.
            String lat = this.pm.mapLonLat.getCLatitude().getDDMMSSc();
            latField.setText(lat.substring(1));
            latField.setCaretPosition(0);
            // Any letter other than N selects S; doClick also moves the group's selection away
            // from the default.
            if (lat.substring(0,1).equals("N")) rbN.doClick();
            else rbS.doClick();
        }
        if (this.pm.mapLonLat.getCLongitude() != null ) {
            String lon = this.pm.mapLonLat.getCLongitude().getDDDMMSSc();
            lonField.setText(lon.substring(1));
            lonField.setCaretPosition(0);
            // Any letter other than W selects E.
            if (lon.substring(0,1).equals("W")) rbW.doClick();
            else rbE.doClick();
        }
        validate();
        setResizable(false);

        // Registers this Closable with the root pane so the Escape key can close the dialog.
        WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
    }

    /**
     * Saves current longitude and latitude.
     */
    private void saveLonLat() {
        // The hemisphere letter is prefixed to the typed text, so with S selected and 4830.5 typed
        // the parser receives S4830.5.
        String ns = "N";
        String we = "E";
        if (rbS.isSelected()) ns = "S";
        if (rbW.isSelected()) we = "W";
        Latitude lat = Latitude.getInstance(ns+latField.getText());
        // A null result means the text did not parse; the dialog stays open and longitude is not
        // checked until latitude is valid.
        if (lat == null) {
            JOptionPane.showMessageDialog(this, "Wrong latitude format!\nPlease correct your input value.", "Latitude error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Longitude lon = Longitude.getInstance(we+lonField.getText());
        if (lon == null) {
            JOptionPane.showMessageDialog(this, "Wrong longitude format!\nPlease correct your input value.", "Longitude error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        this.pm.mapLonLat.setCLatitude(lat);
        this.pm.mapLonLat.setCLongitude(lon);
        // The reference point's map position is taken from the current cursor point, so it must be
        // placed before saving.
        this.pm.mapLonLat.setCx(this.pm.cursorPoint.getLocationX());
        this.pm.mapLonLat.setCy(this.pm.cursorPoint.getLocationY());

        // Whether or not the file save works, the steps after this branch still run and the dialog
        // closes.
        if (!this.pm.mapLonLat.saveInFile()) {
            JOptionPane.showMessageDialog(this, "Could not save mapInfo.", "Save error", JOptionPane.WARNING_MESSAGE);
        } else if (this.pm.mapLonLat.getDst() != 0) {
            JOptionPane.showMessageDialog(this, "Reference point successfully saved."+
                "\nPlease think to adapt position points due of change of the reference point!"
                +"\nConvert the x/y coordinates to lon/lat if positions appear correct on screen"
                +"\nin order to adapt their lon/lat."
                +"\nConvert from lon/lat to x/y if the saved lon/lat in meta file is already correct"
                +"\nand you want to update points on screen based on this information.", "Info", JOptionPane.INFORMATION_MESSAGE);
        } else
	        if (JOptionPane.showConfirmDialog(null, "Reference point successfully saved.\nDo you want to set reference distance now?",
	        				"New reference point saved", JOptionPane.YES_NO_OPTION
	       		   ) == JOptionPane.YES_OPTION ) { 
	        	// Hidden before prepareDist runs; it is disposed by closeWindow below.
	        	this.setVisible(false);
	        	this.pm.prepareDist();
	        }

      // Runs after every save attempt, including a failed file save.
      this.pm.activateMenuItems();
		this.pm.updateRefPoint();
      closeWindow();
    }

    /**
     * Closes the window.
     */
    public void closeWindow() {
        // Bounds are stored under fixed keys before disposing, both for Cancel and after Save.
        Util.saveWindowPosition("PosMapLonLatX", "PosMapLonLatY", this.getBounds());
        this.dispose();
    }
}
