/*
 * Shows a fixed-size help frame for the position map: a legend that pairs each point icon with its
 * meaning, a scrolling read-only help text, a link label and an OK button. The constructor builds
 * every component, so a caller only needs to make the frame visible. Closing by OK, by the
 * window's close box or by Escape all lead to closeWindow. That method stores the frame's bounds
 * and then hides it rather than disposing it, so the same instance can be shown again.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Implements the Frame for Map help.
 *
 */

public class HelpPanel extends JFrame implements Closable{
	
	JPanel panelMain = new JPanel(new BorderLayout());

	/**
	 * The legend labels are created during field initialization, before the constructor body runs,
	 * and each icon is loaded as a classpath resource under /images/.
	 */
	JLabel iconCurrent = new JLabel("current point", new ImageIcon(HelpPanel.this.getClass().getResource("/images/pointNow.gif")), JLabel.CENTER);
	JLabel iconCursor = new JLabel("cursor point", new ImageIcon(HelpPanel.this.getClass().getResource("/images/point.gif")), JLabel.CENTER);
	JLabel iconAll = new JLabel("position point", new ImageIcon(HelpPanel.this.getClass().getResource("/images/pointAll.gif")), JLabel.CENTER);
	JLabel iconMulti = new JLabel("position points having same position", new ImageIcon(HelpPanel.this.getClass().getResource("/images/pointMulti.gif")), JLabel.CENTER);
	JLabel iconRef = new JLabel("reference point for GPS", new ImageIcon(HelpPanel.this.getClass().getResource("/images/pointRef.gif")), JLabel.CENTER);

	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

	/**
	 * Constructor
	 */
	public HelpPanel(PositionMap _pm) {

		// BorderLayout lets the main panel and the button row be placed as NORTH and SOUTH further
		// down.
		getContentPane().setLayout(new BorderLayout());
		setTitle("Position map help");
		setIconImage(new ImageIcon(this.getClass().getResource("/images/icon.gif")).getImage());

		// panel map point legend
		JPanel pointLegend = new JPanel();
		pointLegend.setLayout(new BoxLayout(pointLegend, BoxLayout.PAGE_AXIS));
		pointLegend.setBorder(BorderFactory.createTitledBorder("meaning of point colors"));

		// The 5x5 rigid areas separate the legend rows vertically, since BoxLayout on PAGE_AXIS
		// adds no spacing of its own.
		pointLegend.add(Box.createRigidArea(new Dimension(5,5)));
		pointLegend.add(iconAll);
		pointLegend.add(Box.createRigidArea(new Dimension(5,5)));
		pointLegend.add(iconCurrent);
		pointLegend.add(Box.createRigidArea(new Dimension(5,5)));
		pointLegend.add(iconCursor);
		pointLegend.add(Box.createRigidArea(new Dimension(5,5)));
		pointLegend.add(iconMulti);	
		pointLegend.add(Box.createRigidArea(new Dimension(5,5)));
		pointLegend.add(iconRef);		

		// panel map help text
		StringBuffer helpText = new StringBuffer();
		// Line breaks use the platform line separator, and doubled separators produce a blank line
		// between paragraphs.
		helpText.append("All points (except cursor and reference point) show a thumbnail of the corresponding image as tooltip when hovering with cursor.")
		.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
		.append("If you click a position point then JCapPM may: ").append(System.getProperty("line.separator"))
		.append(" - center the cursor point on it and/or").append(System.getProperty("line.separator"))
		.append(" - jump to that image or").append(System.getProperty("line.separator"))
		.append(" - do nothing").append(System.getProperty("line.separator"))
		.append("dependent of your choices you set in the Options dialog.").append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
		.append("When JCapPM jumps to another image it saves meta files for comments, descriptions and keywords of the current image. Concerning the meta file for map info of the current point (if exists) JCapPM may:").append(System.getProperty("line.separator"))
		.append(" - save it or").append(System.getProperty("line.separator"))
		.append(" - delete it or").append(System.getProperty("line.separator"))
		.append(" - do nothing").append(System.getProperty("line.separator"))
		.append("dependent of your choices you set in the Options dialog.").append(System.getProperty("line.separator"))
		.append("Furthermore you can define (also in Options dialog) if the cursor point shall pe placed at the position of the current image or if the cursor point don't shall move when jumping to another image. The latter is usefull if you want to associate the same position to many images.").append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
		.append("If there are multiple points at the same position then each click on such point brings up the next image being at this position. You may mark such points by clicking in the menu 'Info'-->'Mark same positions'.").append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
		.append("Context menu (right click on windows machines) allows you to jump to next and previous image, to make areas, and to save or delete the current position point without jumping to another image.");
		
		JTextArea helpArea = new JTextArea();
		helpArea.setText(helpText.toString());
		helpArea.setEditable(false);
		helpArea.setLineWrap(true);
		helpArea.setWrapStyleWord(true);
		helpArea.setFont(new Font("SansSerif", Font.PLAIN, 11));
		helpArea.setMargin(new Insets(10,10,10,10));
		// Giving the text area the frame's background makes the help text look like part of the
		// window rather than an input field.
		helpArea.setBackground(this.getBackground());
		helpArea.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		// Moving the caret to 0 makes the scroll pane open at the first line of the text instead
		// of further down.
		helpArea.setCaretPosition(0);

		// create scroll pane for text help area.
		JScrollPane scrollPane = new JScrollPane(helpArea,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	    		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// With horizontal scrolling disabled and word wrap on, the 350 pixel width decides where
		// lines wrap, and a vertical bar appears only when the text is taller than 300 pixels.
		scrollPane.setPreferredSize(new Dimension(350, 300));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(8,4,4,4));

		// create bottom button panel
		JButton btnOk = new JButton("OK");
		// OK goes through closeWindow so that the window position is saved just as when the frame
		// is closed any other way.
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeWindow();
			}
		});
		buttonPanel.add(btnOk);

		// add these panels to display them.
		panelMain.add(pointLegend, BorderLayout.NORTH);
		panelMain.add(scrollPane, BorderLayout.CENTER);
		panelMain.add(new LinkLabel(" see more details online about JAlbum skin PositionMap","http://skins.example/JAlbum/PositionMap/") , BorderLayout.SOUTH);
		panelMain.validate();
		// The main panel takes the NORTH region and the button row the SOUTH region, so with
		// nothing in CENTER the frame's height follows the preferred heights of these two parts.
		getContentPane().add(panelMain, BorderLayout.NORTH);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		validate();
		
		// do not allow user to resize this window.
		setResizable(false);
		
		// close the window when user closes (X) it.
		this.addWindowListener(new WindowListener() {
			// Only windowClosing has a body; the other callbacks are empty because WindowListener
			// requires all of them to be implemented.
			public void windowActivated(WindowEvent e) {
			}
			public void windowClosed(WindowEvent e) {
			}
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
			public void windowDeactivated(WindowEvent e) {
			}
			public void windowDeiconified(WindowEvent e) {
			}
			public void windowIconified(WindowEvent e) {
			}
			public void windowOpened(WindowEvent e) {
			}
		});
		// Passes this frame, which implements Closable, together with its root pane so that the
		// Escape key can close the window as well.
		WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
	}

	/**
	 * Close this window and save its location.
	 */
	public void closeWindow() {
		// The bounds are saved under the PosMapHelpX and PosMapHelpY keys, which are kept apart
		// from the keys other windows use.
		Util.saveWindowPosition("PosMapHelpX", "PosMapHelpY", this.getBounds());
		// Only hides the frame, so its components and help text stay built for the next time it is
		// shown.
		setVisible(false);
	}
}
