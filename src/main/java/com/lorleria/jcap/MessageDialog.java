/*
 * Shows a block of text in a modal dialog with a read-only, word-wrapping text area, two link
 * labels and a Close button, and remembers where the user left it. The constructor builds, places
 * and shows the dialog; because the dialog is modal, setVisible blocks the calling thread until
 * the dialog is disposed. The Close button, the window's close box and the Escape key all end in
 * closeWindow, which stores the bounds under the same two keys the constructor reads its position
 * from.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class MessageDialog extends JDialog implements Closable
{
	private	JPanel mainPanel = new JPanel();
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JScrollPane scrollPane;


	/**
	 * The text is taken from toShow once, so later changes to the buffer do not reach the dialog;
	 * prefDim fixes the visible text area, and the window is packed around it.
	 */
	public MessageDialog(JFrame parent, StringBuffer toShow, Dimension prefDim)
	{
		super(parent, true);

    	// Prepare text area to wrap lines
    	JTextArea textArea = new JTextArea();
    	textArea.setText(toShow.toString());
    	textArea.setEditable(false);
    	textArea.setLineWrap(true);
    	textArea.setWrapStyleWord(true);
    	// Matching the dialog background makes the text read like a label rather than an input
    	// field.
    	textArea.setBackground(this.getBackground());
    	// Starts the view at the top of the text, whatever its length.
    	textArea.setCaretPosition(0);
    	// Add text area to scroll pane
    	scrollPane = new JScrollPane(textArea,
                                 	 ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                 	 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    	// With horizontal scrolling turned off, the text area takes the viewport width, so lines
    	// wrap at that width and long text only gets a vertical scrollbar.
    	scrollPane.setPreferredSize(prefDim);
    	scrollPane.setBorder(BorderFactory.createEmptyBorder(8,4,4,4));

		// Main panel
		mainPanel.setLayout(new RiverLayout());
		mainPanel.setBorder(BorderFactory.createEtchedBorder());
		mainPanel.add("left hfill", scrollPane);
		mainPanel.add("br", new JLabel("See more details online about"));
		mainPanel.add("left", new LinkLabel("JCapPM", "http://site.example/JCapPM/"));
		mainPanel.add("left", new JLabel("/"));
		mainPanel.add("left", new LinkLabel("PositionMap", "http://site.example/JAlbum/PositionMap/"));

		// Buttons
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				closeWindow();
			}
		});
		buttonPanel.add(btnClose);

		// New window
		getContentPane().setLayout(new BorderLayout());
		setTitle("Help");
		setLocation(Util.getLocation(parent, "HelpMessageX", "HelpMessageY"));
		getContentPane().add(mainPanel,BorderLayout.NORTH);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
		setResizable(false);
		validate();
		pack();

		// Closing the window or pressing escape closes and saves position.
		addWindowListener(
			new WindowListener()
			{
				public void windowClosing(WindowEvent e)
				{
					closeWindow();
				}

				public void windowClosed(WindowEvent e) {}
				public void windowOpened(WindowEvent e) {}
				public void windowIconified(WindowEvent e) {}
				public void windowDeiconified(WindowEvent e) {}
				public void windowActivated(WindowEvent e) {}
				public void windowDeactivated(WindowEvent e) {}
			});
		WindowCloser.registerForClosingOnEscapeKey(this,getRootPane());
		// Execution stays here until closeWindow disposes the dialog.
		setVisible(true);
	}


	/**
	 * Close this dialog and save x&y.
	 */
	public void closeWindow()
	{
		// Save window position.
		Util.saveWindowPosition("HelpMessageX", "HelpMessageY", this.getBounds());
		// Closing Window
		dispose();
	}

}
