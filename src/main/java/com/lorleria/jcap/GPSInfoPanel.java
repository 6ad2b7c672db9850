/*
 * Shows four text values (longitude, latitude, x, y) in a small resizable frame, filled in by the
 * owning PositionMap or other callers through the setters. The checkbox starts from the
 * "PosMapInfoTop" property, defaulting to checked, and each click writes its state back to
 * JCap.prop. Closing hides the frame and saves its bounds instead of disposing it, so the same
 * instance can be shown again.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for displaying GPS info inside PosMap ('always on top' option)
 */
public class GPSInfoPanel extends JFrame implements Closable {
	// Display labels and options
	JLabel labelX = new JLabel(""), labelY = new JLabel(""), labelLon = new JLabel(""), labelLat = new JLabel("");
	/**
	 * Toggling only records the choice as a property. This class never calls setAlwaysOnTop
	 * itself.
	 */
	JCheckBox chkInfoTop = new JCheckBox(" always on top");
	// Panels
	JPanel infoBlock = new JPanel();

	// Position map where panel is used
	public PositionMap pm = null;

	/**
	 * Constructor.
	 */
	public GPSInfoPanel(PositionMap _pm) {
		pm = _pm;
		getContentPane().setLayout(new BorderLayout());
		setTitle("GPS Info");
		setIconImage(new ImageIcon(getClass().getResource("/images/icon.gif")).getImage());

		// Controls
		Util.setSelected(chkInfoTop, "PosMapInfoTop", true);

		// Put controls into layout
		infoBlock.setLayout(new RiverLayout());
		// The constraint strings put Lon and x on one row. Each "br left" starts a new row, first
		// for Lat and y, then for the checkbox.
		infoBlock.add("left", new JLabel("Lon"));
		infoBlock.add("tab", labelLon);
		infoBlock.add("tab", new JLabel("x"));
		infoBlock.add("tab", labelX);
		infoBlock.add("br left", new JLabel("Lat"));
		infoBlock.add("tab", labelLat);
		infoBlock.add("tab", new JLabel("y"));
		infoBlock.add("tab", labelY);
		infoBlock.add("br left", chkInfoTop);

		// Place layout on panel
		chkInfoTop.setFocusable(false);
		getContentPane().add(infoBlock, BorderLayout.CENTER);
		validate();
		setResizable(true);

		// Add listeners
		addWindowListener(new WindowListener() {
			// Routes the close button through closeWindow so the window position is saved before
			// the frame is hidden.
			public void windowClosing(WindowEvent e) {closeWindow();}
			public void windowClosed(WindowEvent e) {}
			public void windowOpened(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
		chkInfoTop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The key is the same one Util.setSelected reads when the panel is constructed, so
				// the choice carries over to the next instance.
				JCap.prop.setProperty("PosMapInfoTop", "" + Util.getSelected(chkInfoTop));
			}
		});

		// Allow closing of window with ESC
		WindowCloser.registerForClosingOnEscapeKey(this, getRootPane());
	}

	/**
	 * The setters take preformatted strings. Number formatting is left to the caller.
	 */
	public void setX(String x) {labelX.setText(x);}
	public void setY(String y) {labelY.setText(y);}
	public void setLon(String lon) {labelLon.setText(lon);}
	public void setLat(String lat) {labelLat.setText(lat);}

	public void closeWindow() {
		// Bounds are stored before hiding so a later show can restore the position.
		Util.saveWindowPosition("PosMapGPSInfoX", "PosMapGPSInfoY", getBounds());
		setVisible(false);
	}
}
