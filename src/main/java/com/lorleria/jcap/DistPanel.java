package com.lorleria.jcap;

import com.lorleria.jcap.geo.NauticalMile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * DistPanel lets user set a reference distance between two separate points
 * on the map (the red setup point on cursor and where you clicked). This
 * distance (e.g. the scale) along with a reference point is used to get the
 * longitude and latitude of the photos.
 */
public class DistPanel extends JDialog implements Closable {
	JPanel textBlock = new JPanel();
	JPanel inputPanel = new JPanel();
	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	JLabel distLabel = new JLabel("Distance");
	JTextField distField = new JTextField();
	/**
	 * The order of these units must match the case numbers in getNauticalMile().
	 */
	String[] unitFormats = { "meters", "kilometers", "miles", "yards", "feets", "nautical miles" };
	JComboBox unitList = new JComboBox(unitFormats);
	JCheckBox chkShowInfo = new JCheckBox("show info dialog before setting distance");
	public PositionMap pm = null; // Main console

	/**
	 * Creates a new instance of DistPanel.
	 */
	public DistPanel(PositionMap _pm) {
		super(_pm, true);
		pm = _pm;

		textBlock.setLayout( new RiverLayout() );
		textBlock.setBorder(BorderFactory.createTitledBorder("Info"));
		textBlock.add("left", new JLabel("Set distance between cursor point (red point)"));
		textBlock.add("br left", new JLabel("and the point you clicked (cross-hair)."));
		textBlock.add("br", chkShowInfo);
		Util.setSelected(chkShowInfo, "PosMapShowDistInfo", true);

		// ### display actual scale ###
		if (pm.mapLonLat.getDst() != 0) {
			distField.setText(pm.mapLonLat.getDst() * getPixelDistance() + "");
			distField.setCaretPosition(0);
			unitList.setSelectedIndex(unitFormats.length - 1);
		}
		distLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		distField.setSize(new java.awt.Dimension(120, 20));
		distField.setPreferredSize(new java.awt.Dimension(120, 20));
		distField.setMinimumSize(new java.awt.Dimension(120, 20));
		distField.setMaximumSize(new java.awt.Dimension(120, 20));

		inputPanel.setLayout( new RiverLayout() );
		inputPanel.setBorder(BorderFactory.createTitledBorder("Input"));
		inputPanel.add("left", distLabel);
		inputPanel.add("tab", distField);
		inputPanel.add("tab", unitList);
		inputPanel.validate();

		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						saveDist();
					}
				}
		);
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						closeWindow();
					}
				}
		);

		buttonPanel.add(btnSave);
		buttonPanel.add(btnCancel);

		// ---- Add everything to panel ----
		getContentPane().setLayout(new BorderLayout());
		setTitle("Distance");
		getContentPane().add(textBlock,   BorderLayout.NORTH);
		getContentPane().add(inputPanel,  BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		validate();
		setResizable(false);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				distField.requestFocus();
			}
		});
		WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
	}

	/**
	 * Save reference distance to disk.
	 */
	private void saveDist() {
		try {
			// A negative entry is taken as positive. Empty or non-numeric text throws
			// NumberFormatException, which shows the input error below.
			double dist = Math.abs(Double.parseDouble(distField.getText() + ""));
			if (dist == 0) {
				// Zero is rejected through the same error path and message as non-numeric input.
				throw new NumberFormatException();
			}

			// check for valid input
			NauticalMile nm = getNauticalMile(dist);
			// Only "No" (1) aborts. Closing the confirm dialog returns -1 and the value is saved.
			if (nm.getValue() >= 10800d && JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(null, "Your value is greater than the half of circumference of earth!\nDo you want to save your value anyhow?", "Distance value", JOptionPane.YES_NO_OPTION)) { // 10800 = 1/2 length of equator
				return;
			}
			// The new scale is kept in memory even if writing the file below fails.
			pm.mapLonLat.setDst(getPerPixel(nm));

			if (!pm.mapLonLat.saveInFile()) {
				JOptionPane.showMessageDialog(this, "Could not save mapInfo.", "Save error", JOptionPane.WARNING_MESSAGE);
			} else if (pm.mapLonLat.getCLatitude() == null || pm.mapLonLat.getCLongitude() == null) { // current lon/lat not defined?
				if (JOptionPane.showConfirmDialog(null, "Reference distance successfully saved.\nDo you want to set reference point now at the same position as cursor point (red point, not cross-hair)?", "New reference distance saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) { // user wants to set a reference point
					this.setVisible(false); // make invisible so it isn't visible while showing next window
					pm.showLonLatPanel();
				}
			} else {
				JOptionPane.showMessageDialog(this, "Reference distance successfully saved.\nPlease think to adapt position points due of change of the reference distance!\nConvert the x/y coordinates to lon/lat if positions appear correct on screen\nin order to adapt their lon/lat.\nConvert from lon/lat to x/y if the saved lon/lat in meta file is already correct\nand you want to update points on screen based on this information.", "Info", JOptionPane.INFORMATION_MESSAGE);
			}
			// These steps run whether or not the file was written, and the window then closes.
			pm.activateMenuItems();
			pm.updateRefPoint();
			// The info checkbox is stored only on this path; Cancel leaves the saved option
			// unchanged.
			JCap.prop.setProperty("PosMapShowDistInfo", Util.getSelected(chkShowInfo) + "");
			closeWindow();
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, "Please enter a numeric value (different of zero)!", "Input error", JOptionPane.WARNING_MESSAGE);
			distField.selectAll();
			distField.requestFocus();
		}
	}

	/**
	 * Returns a NauticalMile object with value and unit based on user inputs.
	 */
	private NauticalMile getNauticalMile(double dist) {
		int index = unitList.getSelectedIndex();
		NauticalMile nm = null;
		switch (index) {
			case 0: // meters
				nm = NauticalMile.getFromMeters(dist);
				break;
			case 1: // kilometers
				nm = NauticalMile.getFromKilometers(dist);
				break;
			case 2: // miles
				nm = NauticalMile.getFromMiles(dist);
				break;
			case 3: // yards
				nm = NauticalMile.getFromYards(dist);
				break;
			case 4: // feet
				nm = NauticalMile.getFromFeets(dist);
				break;
			case 5: // nautical
				nm = new NauticalMile(dist);
				break;
			default:
				// With no unit selected (index -1), the typed value is ignored and 1 nautical mile
				// is used.
				nm = new NauticalMile(1d);
				break;
		}
		return nm;
	}

	/**
	 * Returns the distance by a one pixel length.
	 */
	private double getPerPixel(NauticalMile nm) {
		// A null or zero distance, or a zero pixel distance, yields a zero scale. Otherwise, for
		// example, 5 nautical miles over 50 px gives 0.1 per pixel.
		if (nm == null || nm.getValue() == 0.0d || getPixelDistance() == 0.0d) return 0.0d;
		else return nm.getValue() / getPixelDistance();
	}

	/**
	 * Returns the length between the red point and the cross hair on the screen.
	 */
	private double getPixelDistance() {
		// Straight-line pixel distance from the cursor point to the last click. For example, dx 30
		// and dy 40 give 50.
		double a = Math.abs(pm.lastX - pm.cursorPoint.getLocationX());
		double b = Math.abs(pm.lastY - pm.cursorPoint.getLocationY());
		return Math.sqrt( Math.pow(a, 2.0d) + Math.pow(b, 2.0d) );
	}

	/**
	 * Closes window. This method performs necessary steps before closing the
	 * window (e.g. saving the current position/size).
	 */
	public void closeWindow() {
		// Position is stored before dispose() while the bounds are still those of the shown
		// window.
		Util.saveWindowPosition("PosMapDistX", "PosMapDistY", getBounds());
		dispose();
	}
}
