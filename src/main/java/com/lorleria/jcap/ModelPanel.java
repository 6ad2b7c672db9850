/*
 * Lets the user choose the earth model (map projection) of the owning position map in a modal
 * dialog, then writes the choice through the map's mapLonLat object. Four options are shown with
 * pictures, but only the first two belong to the radio group and carry action commands; the other
 * two are disabled. Save passes the selected command to setModel and then saveInFile, reports the
 * outcome and closes on success; Cancel and Escape only close. The constructor neither packs nor
 * shows the dialog, so the caller must make it visible.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Earth model panel.
 */
public class ModelPanel extends JDialog implements Closable
{
	JPanel textBlock = new JPanel();
	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	// Radio buttons (only the first 2 are active)
	JRadioButton	earthModel1 = new JRadioButton("linear model");
	JRadioButton	earthModel2 = new JRadioButton("simple spheric model");
	JRadioButton	earthModel3 = new JRadioButton("spheric model");
	JRadioButton	earthModel4 = new JRadioButton("elliptic model");
	/**
	 * Holds only earthModel1 and earthModel2, so these two exclude each other while the disabled
	 * models stay outside the group.
	 */
	ButtonGroup radioGroup = new ButtonGroup();
	/**
	 * Action command of the linear model; saveModel passes it to setModel, and the constructor
	 * compares the stored model against it to pick the initial selection.
	 */
	public static final String MODEL1 = "mdl1";
	/**
	 * Action command of the simple spheric model, which is also preselected whenever the stored
	 * model is anything other than MODEL1.
	 */
	public static final String MODEL2 = "mdl2";
	// Earth model images
	ImageIcon imageIcon1 = new ImageIcon(getClass().getResource("/images/model1.gif"));
	ImageIcon imageIcon2 = new ImageIcon(getClass().getResource("/images/model2.gif"));
	ImageIcon imageIcon3 = new ImageIcon(getClass().getResource("/images/model3.gif"));
	ImageIcon imageIcon4 = new ImageIcon(getClass().getResource("/images/model4.gif"));
	// Position Map
	public PositionMap pm = null;


	/**
	 * Constructor for ModelPanel class.
	 * @param positionMap - owning position map
	 */
	public ModelPanel(PositionMap positionMap)
	{
		// Modal and owned by the position map, so the map window is blocked while the model is
		// chosen.
		super(positionMap, true);
		pm = positionMap;
		// Main panel
		textBlock.setLayout(new RiverLayout());
		textBlock.setBorder(BorderFactory.createTitledBorder("Choose your earth model (map projection)"));

		// All models assume that North is always straight top
		textBlock.add("left", new JLabel("All models assume that North is straight top."));

		// Text: reference point
		textBlock.add("p left", new JLabel("Except the linear model, the distance between"));
		textBlock.add("br left", new JLabel("two longitudes is greater in equator than in"));
		textBlock.add("br left", new JLabel("pole region. The reference point"));
		// Reads the reference point icon from pm, which is why pm is assigned before the panel is
		// built.
		textBlock.add("left", new JLabel(pm.imageIconRef));
		textBlock.add("left", new JLabel("indicates"));
		textBlock.add("br left", new JLabel("the longitude which doesn't change when"));
		textBlock.add("br left", new JLabel("moving on y axis straight up or down."));

		// Earth model 1
		textBlock.add("p", earthModel1);
		textBlock.add("tab", new JLabel(imageIcon1));
		// Earth model 2
		textBlock.add("br", earthModel2);
		textBlock.add("tab", new JLabel(imageIcon2));
		// Earth model 3
		textBlock.add("br", earthModel3);
		textBlock.add("tab", new JLabel(imageIcon3));
		// Earth model 4
		textBlock.add("br", earthModel4);
		textBlock.add("tab", new JLabel(imageIcon4));

		// Set action commands
		earthModel1.setActionCommand(MODEL1);
		earthModel2.setActionCommand(MODEL2);

		// Radio buttons
		radioGroup.add(earthModel1);
		radioGroup.add(earthModel2);
		// Select current model, otherwise model 2
		if (pm.mapLonLat.getModel().equals(MODEL1))
			earthModel1.setSelected(true);
		else
			earthModel2.setSelected(true);
		// Disable not working models
		earthModel3.setEnabled(false);
		earthModel4.setEnabled(false);

		// Buttons
		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				saveModel();
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				closeWindow();
			}
		});
		buttonPanel.add(btnSave);
		buttonPanel.add(btnCancel);

		// New window
		getContentPane().setLayout(new BorderLayout());
		setTitle("Earth model");
		buttonPanel.validate();
		textBlock.validate();
		getContentPane().add(textBlock,BorderLayout.NORTH);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
		this.validate();
		setResizable(false);

		// Escape key closes window.
		WindowCloser.registerForClosingOnEscapeKey(this,getRootPane());
	}


	/**
	 * Saves actual model.
	 */
	private void saveModel()
	{
		// Something selected?
		ButtonModel bm = radioGroup.getSelection();
		// Null when no radio button is selected; that case falls through to the save error message
		// below.
		if (bm!=null)
		{
			// Set new model
			pm.mapLonLat.setModel(bm.getActionCommand());
			// Save
			if (pm.mapLonLat.saveInFile())
			{
				// Changing the model does not convert stored points, so the message asks the user
				// to convert them in whichever direction is already correct.
				JOptionPane.showMessageDialog(this, "Reference model successfully saved.\n" + 
													"Please think to adapt position points due of change of the reference model!\n" + 
													"Convert the x/y coordinates to lon/lat if positions appear correct on screen\n" +
													"in order to adapt their lon/lat.\n" +
													"Convert from lon/lat to x/y if the saved lon/lat in meta file is already correct\n" +
													"and you want to update points on screen based on this information.",
											  "Info", JOptionPane.INFORMATION_MESSAGE);
				closeWindow();
				// Returning skips the warning below, which is shown for every other outcome: no
				// selection or a failed saveInFile.
				return;
			}
		}
		JOptionPane.showMessageDialog(this, "Could not save mapInfo.", "Save error", JOptionPane.WARNING_MESSAGE);
	}


	/**
	 * Close this dialog and save x&y.
	 */
	public void closeWindow()
	{
		// Save window position.
		Util.saveWindowPosition("PosMapModelX", "PosMapModelY", this.getBounds());
		// Closing Window
		dispose();
	}
}
