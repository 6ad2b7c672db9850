/*
 * Builds a non-resizable Swing window for the position map settings. The constructor loads every
 * control from JCap.prop through Util helpers and wires listeners that keep the two cursor radio
 * buttons exclusive, allow at most one of save or delete, and tie the areas and views controls to
 * the all-images box. saveOptions writes each setting back as a property. It then pushes the new
 * visibility, colours and map file into the shared PositionMap pm and the drawing classes.
 * closeWindow records the window bounds before disposing, and is reached from Cancel, the close
 * box and, when chosen, a finished save.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class OptionPanel extends JFrame implements Closable{

    JPanel panelMain = new JPanel(new BorderLayout());
    JPanel chkPanel = new JPanel();
    /**
     * GridLayout(0,2) means any number of rows and two columns, so these grids wrap their groups
     * into rows of two.
     */
    JPanel chkPanelTop = new JPanel(new GridLayout(0,2));
    JPanel chkPanelBot = new JPanel(new GridLayout(0,2));
    JCheckBox chkCurrentImages = new JCheckBox("all images");
    JCheckBox chkRefPoint = new JCheckBox("reference point");    
    JCheckBox chkXYRoute = new JCheckBox("route");
    /**
     * Each colour selector sits beside its checkbox, and its colour is loaded from and saved to a
     * packed RGB property.
     */
    JColorSelector colorXYRoute = new JColorSelector();
    JCheckBox chkAreas = new JCheckBox("areas");
    JColorSelector colorAreas = new JColorSelector();
    JCheckBox chkViews = new JCheckBox("lines of view");
    JColorSelector colorViews = new JColorSelector();
    JCheckBox chkSave = new JCheckBox("save current point              ");
    JCheckBox chkDelete = new JCheckBox("delete current point");
    JCheckBox chkAskSave = new JCheckBox("saving point");
    JCheckBox chkAskDelete = new JCheckBox("deleting point");
    /**
     * The two radio buttons are not in a ButtonGroup; the listeners at the end of the constructor
     * supply the one-of-two behaviour.
     */
    JRadioButton radioCrsLastPos = new JRadioButton("last position");    
    JRadioButton radioCrsCurrPos = new JRadioButton("image position");
    JCheckBox chkCenter = new JCheckBox("center cursor point on it");
    JCheckBox chkJump = new JCheckBox("jump to that image");
    JCheckBox chkCloseOptions = new JCheckBox("close this window after save");
    JPanel mapFilePanel = new JPanel(new BorderLayout());
    /**
     * Holds a bare file name; saveOptions warns when it contains the platform file separator and
     * falls back to _map.jpg when it is empty.
     */
    JTextField textMapFile = new JTextField();
    JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

    /**
     * The position map whose panes, current points and refresh methods saveOptions drives; it must
     * be non-null because the constructor calls pm.isMapCalibrated.
     */
    public PositionMap pm = null;
    
    // Constructor
    public OptionPanel(PositionMap _pm) {       
        pm = _pm;

        getContentPane().setLayout(new BorderLayout());
        setTitle("Position map options");
        setIconImage(new ImageIcon(getClass().getResource(
            "/images/icon.gif")).getImage());

        // Read properties and generate checkboxes
        Util.setSelected(chkCurrentImages, "PosMapShowAll", true);
        Util.setSelected(chkAreas, "PosMapShowAreas", true);
           // Areas and views start disabled when all images is off, the same rule the
           // chkCurrentImages listener applies later, so the first state agrees with later
           // toggling.
           chkAreas.setEnabled(chkCurrentImages.isSelected());
           colorAreas.setEnabled(chkCurrentImages.isSelected());
        Util.setSelected(chkViews, "PosMapShowViews", true);
           chkViews.setEnabled(chkCurrentImages.isSelected());
           colorViews.setEnabled(chkCurrentImages.isSelected());
        Util.setSelected(chkRefPoint, "PosMapShowRef", true);
        Util.setSelected(chkXYRoute, "PosMapShowXYRoute", false);
        Util.setSelected(chkSave, "PosMapSave", true);
        Util.setSelected(chkDelete, "PosMapDelete", false);
        Util.setSelected(chkAskSave, "PosMapAskSave", true);
        Util.setSelected(chkAskDelete, "PosMapAskDelete", true);
        // Only the image position button is tested, and every other outcome selects last position,
        // so exactly one of the two starts selected.
        if (Util.isPropValue("PosMapCrsCurrPos", "1", true))
            radioCrsCurrPos.setSelected(true);
        else
            radioCrsLastPos.setSelected(true);
        // With no stored map name the default _map.jpg is both handed to Util and written into the
        // properties, so the text field below never receives null.
        if (JCap.prop.getProperty("PosMapFile") != null)
            Util.setMapFileName(JCap.prop.getProperty("PosMapFile"));
        else {
            Util.setMapFileName("_map.jpg");
            JCap.prop.setProperty("PosMapFile", "_map.jpg");
        }
        textMapFile.setText(JCap.prop.getProperty("PosMapFile"));
        Util.setSelected(chkCenter, "PosMapCenter", true);
        Util.setSelected(chkJump, "PosMapJump", true);
        Util.setSelected(chkCloseOptions, "PosMapCloseOptions", true);
        // Colours are stored as the int from Color.getRGB and rebuilt with new Color(int), which
        // ignores the alpha bits and gives an opaque colour.
        colorAreas.setColor(new Color(Util.getRGB("PosMapColorAreas")));
        colorViews.setColor(new Color(Util.getRGB("PosMapColorViews")));
        colorXYRoute.setColor(new Color(Util.getRGB("PosMapColorXYRoute")));

        // Makes it impossible to show the reference point if not calibrated
        chkRefPoint.setEnabled(pm.isMapCalibrated());

        // Makes it impossible to show the route if not calibrated
        chkXYRoute.setEnabled(pm.isMapCalibrated());
                
        // Collect the checkboxes in separate panels
        JPanel col1 = new JPanel();
        col1.setLayout(new RiverLayout());
        col1.setBorder(BorderFactory.createTitledBorder("show position of "));
        // All images comes first, with areas and views indented under it and each followed by its
        // colour selector; reference point and route follow on their own rows.
        col1.add("left", chkCurrentImages);
        col1.add("br", Box.createRigidArea(new Dimension(1, 1)));
        col1.add("tab", chkAreas);
        col1.add("left", colorAreas);
        col1.add("br", Box.createRigidArea(new Dimension(1, 1)));
        col1.add("tab", chkViews);
        col1.add("left", colorViews);
        col1.add("br", chkRefPoint);    
        col1.add("br", chkXYRoute);    
        col1.add("left", colorXYRoute);
        JPanel col2 = new JPanel();
        col2.setLayout(new RiverLayout());
        col2.setBorder(BorderFactory.
                createTitledBorder("cursor default position "));
        col2.add("left", radioCrsLastPos);
        col2.add("br", radioCrsCurrPos);
        JPanel col3 = new JPanel();
        col3.setLayout(new RiverLayout());
        col3.setBorder(BorderFactory.
                createTitledBorder("when going to another image "));
        col3.add("left", chkSave);
        col3.add("br", chkDelete);
        JPanel col4 = new JPanel();
        col4.setLayout(new RiverLayout());
        col4.setBorder(BorderFactory.
                createTitledBorder("when click on position point "));
        col4.add("left", chkCenter);
        col4.add("br", chkJump);
        JPanel col5 = new JPanel();
        col5.setLayout(new RiverLayout());
        col5.setBorder(BorderFactory.createTitledBorder("ask before "));
        col5.add("left", chkAskSave);
        col5.add("br", chkAskDelete);
        
        // Arrange them in smaller ...
        chkPanelTop.add(col1);
        chkPanelTop.add(col2);
        chkPanelBot.add(col3);
        chkPanelBot.add(col4);
        // Two groups go in the top grid and three in the bottom, so with two columns the fifth
        // group, ask before, sits alone on a second row of chkPanelBot.
        chkPanelBot.add(col5);

        // ... and larger panels
        chkPanel.setLayout(new BoxLayout(chkPanel, BoxLayout.Y_AXIS));
        chkPanel.add(chkPanelTop);
        chkPanel.add(chkPanelBot);

        // Put map file entry into own panel
        mapFilePanel.setBorder(BorderFactory.
            createTitledBorder("filename of map (i.e. _map.jpg)"));
        mapFilePanel.add(textMapFile, BorderLayout.CENTER);

        // OK button
        JButton btnSave = new JButton("Apply and save settings");
        btnSave.addActionListener (new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                // saveOptions may close this window itself, depending on the close-after-save box.
                saveOptions();
            }
        });
        
        // Cancel button
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener (new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                // Cancel writes no settings; only the window position is stored by closeWindow.
                closeWindow();
            }
        });

        // Button panel
        buttonPanel.add(btnSave);
        buttonPanel.add(btnCancel);

        // Close option panel
        closePanel.add(Box.createRigidArea(new Dimension(0,0)));
        closePanel.add(chkCloseOptions);        

        // Put checkboxes and text field in a panel
        panelMain.add(chkPanel, BorderLayout.NORTH);
        panelMain.add(mapFilePanel, BorderLayout.CENTER);
        panelMain.add(closePanel, BorderLayout.SOUTH);
        panelMain.validate();

        // Add panels to dialog
        getContentPane().add(panelMain, BorderLayout.NORTH);        
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        validate();
        setResizable(false);

        // Close window if "x" pressed
        this.addWindowListener(new WindowListener() {
            public void   windowClosing(WindowEvent e) {
                // Only closing is handled; the other callbacks are required by WindowListener and
                // are left empty.
                closeWindow();
            }
            public void   windowClosed(WindowEvent e) {
            }
            public void   windowOpened(WindowEvent e) {
            }
            public void   windowIconified(WindowEvent e) {
            }
            public void   windowDeiconified(WindowEvent e) {
            }
            public void   windowActivated(WindowEvent e) {
            }
            public void   windowDeactivated(WindowEvent e) {
            }
        });

        // Radio buttons to prevent both at a time for cursor position
        radioCrsLastPos.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Without a ButtonGroup, clicking the selected button deselects it, so the else
                // branch turns it back on. For example, with last position on, a click leaves
                // isSelected false and it is set to true again.
                if (radioCrsLastPos.isSelected())
                    radioCrsCurrPos.setSelected(false);
                else
                    radioCrsLastPos.setSelected(true); 
            }
        });
        radioCrsCurrPos.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Mirror of the listener above for the image position button.
                if (radioCrsCurrPos.isSelected())
                    radioCrsLastPos.setSelected(false);
                else
                    radioCrsCurrPos.setSelected(true); 
            }
        });
        // Checkboxes to prevent both at a time for saving selection
        chkSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Both boxes may be off, but when a click leaves both on, a message is shown and
                // the other box, chkDelete here, is cleared so the box just clicked wins.
                if (chkSave.isSelected() && chkDelete.isSelected()) {
                JOptionPane.showMessageDialog(null,
                    "You have to choose one or none but not not both.",
                    "Information",JOptionPane.INFORMATION_MESSAGE);
                    chkDelete.setSelected(false);
                }
            }
        });
        chkDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Same rule seen from the delete box: here the save box is cleared.
                if (chkSave.isSelected() && chkDelete.isSelected()) {
                JOptionPane.showMessageDialog(null,
                    "You have to choose one or none but not both.",
                    "Information",JOptionPane.INFORMATION_MESSAGE);
                    chkSave.setSelected(false);
                }
            }
        });

        // Areas and views are enabled, disabled together with all images
        chkCurrentImages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (chkCurrentImages.isSelected()) {
                    chkAreas.setEnabled(true);
                    colorAreas.setEnabled(true);
                    chkViews.setEnabled(true);
                    colorViews.setEnabled(true);
                } else {
                    chkAreas.setEnabled(false);
                    colorAreas.setEnabled(false);
                    chkViews.setEnabled(false);
                    colorViews.setEnabled(false);
                }
            }
        });

        // Close window if escape pressed
        WindowCloser.registerForClosingOnEscapeKey(this, getRootPane());
    }
    
    // Save settings and close
    private void saveOptions() {
        // A name containing the separator, such as maps/_map.jpg where the separator is a slash,
        // only triggers this notice; the save still goes ahead.
        if (textMapFile.getText().indexOf(System.getProperty("file.separator"))
                != -1) {
        JOptionPane.showMessageDialog(this,
            "The name of the map has to be a filename, not pathname!\n"
            +"Your settings will be saved but JCapPM "
            + "might not find your map.",
            "Wrong filename of map",JOptionPane.INFORMATION_MESSAGE);
        }

        // Save all options
        JCap.prop.setProperty("PosMapShowAll",
            ""+Util.getSelected(chkCurrentImages));
        // Every setting is written before any is read back below, and the visibility checks query
        // these same keys with Util.isPropValue. If those checks ran before these writes, they
        // would apply the old values.
        JCap.prop.setProperty("PosMapShowAreas",
            ""+Util.getSelected(chkAreas));
        JCap.prop.setProperty("PosMapShowViews",
            ""+Util.getSelected(chkViews));
        JCap.prop.setProperty("PosMapShowRef",
            ""+Util.getSelected(chkRefPoint));
        // The reference point and route boxes are saved even when disabled for an uncalibrated
        // map, because a disabled box keeps its selection.
        JCap.prop.setProperty("PosMapShowXYRoute",
            ""+Util.getSelected(chkXYRoute));
        JCap.prop.setProperty("PosMapSave",
            ""+Util.getSelected(chkSave));
        JCap.prop.setProperty("PosMapDelete",
            ""+Util.getSelected(chkDelete));
        JCap.prop.setProperty("PosMapAskSave",
            ""+Util.getSelected(chkAskSave));
        JCap.prop.setProperty("PosMapAskDelete",
            ""+Util.getSelected(chkAskDelete));
        // The raw text is stored as typed; an empty value is replaced by _map.jpg further down.
        JCap.prop.setProperty("PosMapFile", ""+textMapFile.getText());
        JCap.prop.setProperty("PosMapCrsCurrPos",
            ""+Util.getSelected(radioCrsCurrPos));
        JCap.prop.setProperty("PosMapCenter",
            ""+Util.getSelected(chkCenter));
        JCap.prop.setProperty("PosMapJump",
            ""+Util.getSelected(chkJump));
        JCap.prop.setProperty("PosMapCloseOptions",
            ""+Util.getSelected(chkCloseOptions));
        // Colours are saved as the decimal string of getRGB, which includes the alpha byte; opaque
        // red, for example, is stored as -65536.
        JCap.prop.setProperty("PosMapColorAreas",
            ""+colorAreas.getColor().getRGB());
        JCap.prop.setProperty("PosMapColorViews",
            ""+colorViews.getColor().getRGB());
        JCap.prop.setProperty("PosMapColorXYRoute",
            ""+colorXYRoute.getColor().getRGB());                        

        // Show or hide the current point
        if (pm.currentPoints != null && 
                pm.currentPoints[JCap.imageIndex] != null) {
            // Runs only when currentPoints exists and has an entry at JCap.imageIndex;
            // PosMapShowCurrent comes from the properties, not from any control in this window.
            if (Util.isPropValue("PosMapShowCurrent", "1", true))
                pm.currentPoints[JCap.imageIndex].setVisible(true);
            else
                pm.currentPoints[JCap.imageIndex].setVisible(false);
        }

        // Display points, areas and views if selected
        if (Util.isPropValue("PosMapShowAll", "1", true)) {
            // The points pane follows all images directly, while areas and views also need their
            // own setting. Turning all images off therefore hides all three whatever the other two
            // say.
            pm.pointsPane.setVisible(true);
            pm.areasPane.setVisible(
                Util.isPropValue("PosMapShowAreas", "1", true));
            pm.viewsPane.setVisible(
                Util.isPropValue("PosMapShowViews", "1", true));                
        } else {
            pm.pointsPane.setVisible(false);
            pm.areasPane.setVisible(false);
            pm.viewsPane.setVisible(false);                
        }

        // Update reference point and route
        pm.updateRefPoint();
        // Called after the writes above, so any property these methods read already holds the new
        // value.
        pm.updateXYRoute();

        // Update colours
        PositionArea.setColorRGB(colorAreas.getColor().getRGB());
        // These setters are static, so one call recolours every area, view or route line.
        // PositionArea, for one, paints all instances with a single static colorRGB.
        PositionView.setColorRGB(colorViews.getColor().getRGB());
        RouteLine.setColorRGB(colorXYRoute.getColor().getRGB());

        // Check if map filename has changed
        boolean mapFileChanged = false;
        // The change test runs before Util.setMapFileName gets the new name, and mapFileChanged is
        // true when Util.isMapFileName rejects it. An empty or missing value falls to the else
        // branch, which restores _map.jpg in Util, the properties and the text field.
        if (JCap.prop.getProperty("PosMapFile") != null &&
                !JCap.prop.getProperty("PosMapFile").equals("")) {
            if (!Util.isMapFileName(JCap.prop.getProperty("PosMapFile")))
                mapFileChanged = true;
            Util.setMapFileName(JCap.prop.getProperty("PosMapFile"));
        } else {
            if (!Util.isMapFileName("_map.jpg"))
                mapFileChanged = true;
            Util.setMapFileName("_map.jpg");
            JCap.prop.setProperty("PosMapFile", "_map.jpg");
            textMapFile.setText("_map.jpg");
        }

        // If a new map has been specified, show it and adjust size
        if (mapFileChanged) {
            // The map is reloaded only on a change: the first image is shown through the static
            // PositionMap.jcap, and then pm.updateImage runs.
            PositionMap.jcap.showFirstImage();
            pm.updateImage();
        }

        // Tested after all updates, so with this option off the window stays open and the settings
        // are already applied.
        if (Util.isPropValue("PosMapCloseOptions", "1", true)) {
            closeWindow();
        }        
    }

    // Clean close of window
    public void closeWindow() {
        // Runs on every path that closes the window, so the position is recorded whether the user
        // saved or cancelled.
        Util.saveWindowPosition(
            "PosMapOptionX", "PosMapOptionY", this.getBounds());
        this.setVisible(false);
        this.dispose();
    }
}
