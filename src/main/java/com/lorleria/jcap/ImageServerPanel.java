/*
 * Edits an imageServer.properties file holding a URL and a path, stored in the folder of the image
 * JCap is currently showing. init resolves that folder from JCap.images and JCap.imageIndex,
 * stores the target in serverFile and fills the text fields from an existing file. Create first
 * checks the URL and path against two patterns and against java.net.URL, then writes the file and
 * calls init again. Delete removes the file and also calls init again. Both Create and Delete
 * refuse to act while serverFile is null. The "default" buttons copy each field to or from
 * JCap.prop. The dialog is non-modal and owned by the JCap window, and closing it disposes it
 * after saving its position.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Implements the dialog for creating or deleting "imageServer.properties". 
 */

public class ImageServerPanel extends JDialog implements Closable{

	// main panel (URL and path fields)
	private JPanel mainPanel = new JPanel();

	// panel for the buttons
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

	// the current file
	private JTextArea labelCurrentFile = new JTextArea("none");
	
	// edit fields and buttons
	private JLabel labelURL = new JLabel("URL");
	/**
	 * URL and path editors; each has a button that stores its text as a default in JCap.prop and a
	 * button that loads that default back.
	 */
	private JTextField textURL = new JTextField(20);
	private JButton btnSaveURL = new JButton("save as default");
	private JButton btnGetURL = new JButton("get default");

	private JLabel labelPath = new JLabel("path");
	private JTextField textPath = new JTextField(20);
	private JButton btnSavePath = new JButton("save as default");
	private JButton btnGetPath = new JButton("get default");
	
	// text to display
	private StringBuffer helpText = new StringBuffer();

	/**
	 * Null until init finds a current image, and reset to null by reload when none is shown;
	 * create and delete check this field before doing anything.
	 */
	private File serverFile = null; 

	private static Pattern validURLPattern =
        Pattern.compile("(ftp|http|https|file)://(.+)\\.(.+)/", Pattern.CASE_INSENSITIVE);

	/**
	 * Needs at least one character before a closing slash, so "myAlbum/myFamily/" passes, while
	 * "/" and "myAlbum" fail.
	 */
	private static Pattern validPathPattern =
        Pattern.compile("(.+)/", Pattern.CASE_INSENSITIVE);

	/**
	 * Owner window, also used as the parent of the help message dialog.
	 */
	private JCap jcap = null;
	
	/**
	 * ImageServerPanel constructor.
	 */
	public ImageServerPanel(JCap _jcap) {

		// call super constructor for general setup
		super(_jcap, false);
		// The second argument false to super makes the dialog non-modal, so the JCap window stays
		// usable while it is open.
		jcap = _jcap;

		// fills text to display as info
		helpText.append("In this dialog you can create or delete a file named \"imageServer.properties\" in the current folder which may be used by the JAlbum skin PositionMap.").append(System.getProperty("line.separator"))
		.append("This file is useful when you want to link to your original (large) images by hosting them on an external server ('external' means a different server than the one where your html pages and your down scaled images of your album are hosted).").append(System.getProperty("line.separator"))
		.append("The URL is typically an address which begin with http i.e. 'http://www.myServer.com/' (without quotes and ending with a slash)").append(System.getProperty("line.separator"))
		.append("The path is the path to the folder where the original images are located i.e. 'myAlbum/myFamily/' (without quotes and ending with a slash)").append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
		.append("When you select in the JAlbum GUI \"link to originals[...]\" and JAlbum/PositionMap finds while album generation \"imageServer.properties\" then JAlbum/PositionMap will just concatinate the URL, the path and the file name of the image in order to create a link. So take care to furnish correct URL and path please.").append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
		.append("If you press \"Create\"  the file \"imageServer.properties\" will be created in (and overwritten if already exists) in the displayed folder. If \"none\" is displayed then \"imageServer.properties\" will be created in the folder where you are currently viewing photos. You may press the \"Reload\" button in order to (re)read \"imageServer.properties\" from this folder.").append(System.getProperty("line.separator"))
		.append("If you press \"Delete\" then the displayed \"imageServer.properties\" will be deleted. If \"none\" is displayed, nothing will happen.").append(System.getProperty("line.separator"))
		;

		// build main panel
		mainPanel.setLayout(new RiverLayout());

		// layout main panel
		mainPanel.setBorder(BorderFactory.createTitledBorder("properties for current folder"));
		// "br" starts the second row, so the path widgets appear below the URL widgets; the "tab"
		// constraints line up the fields and buttons in columns.
		mainPanel.add("left", labelURL);
		mainPanel.add("tab", textURL); 
		mainPanel.add("tab", btnSaveURL);
		mainPanel.add("tab", btnGetURL);
		mainPanel.add("br", labelPath);
		mainPanel.add("tab", textPath); 
		mainPanel.add("tab", btnSavePath);
		mainPanel.add("tab", btnGetPath);

		// create scroll pane for current file.
		JScrollPane scrollCurrentFile = new JScrollPane(labelCurrentFile);
		scrollCurrentFile.setBorder(BorderFactory.createTitledBorder("Last loaded file"));
		labelCurrentFile.setEditable(false);
		labelCurrentFile.setLineWrap(true);
		// Wrapping at any character lets a long absolute path without spaces break at the panel
		// edge instead of widening it.
		labelCurrentFile.setWrapStyleWord(false);
		labelCurrentFile.setBackground(this.getBackground());
		labelCurrentFile.setCaretPosition(0);

		// build the buttonPanel.
		JButton btnHelp = new JButton("Help");
		btnHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
	    		// Each Help click opens a new 400x380 MessageDialog that shows the same helpText
	    		// buffer.
	    		new MessageDialog(jcap, helpText , new Dimension(400, 380));
			}
		});
		buttonPanel.add(btnHelp);

		JButton btnReload = new JButton("Reload");
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				reload();
			}
		});
		buttonPanel.add(btnReload);
		
		JButton btnCreate = new JButton("Create");
		btnCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				create();
			}
		});
		buttonPanel.add(btnCreate);
		
		JButton btnDelete = new JButton("Delete");
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				delete();
			}
		});
		buttonPanel.add(btnDelete);
		
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeWindow();
			}
		});
		buttonPanel.add(btnClose);

		// add action listeners
		btnSaveURL.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The default is stored only in JCap.prop; the URL field is not validated at this
				// point.
				JCap.prop.setProperty("ImgServerPropURL", textURL.getText());
			}
		});	

		btnSavePath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				JCap.prop.setProperty("ImgServerPropPath", textPath.getText());
			}
		});	

		btnGetURL.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				 // When no default has been stored, the field keeps whatever text it already has.
				 if (JCap.prop.getProperty("ImgServerPropURL") != null) {
					 textURL.setText(JCap.prop.getProperty("ImgServerPropURL"));
				 }
			}
		});	

		btnGetPath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if(JCap.prop.getProperty("ImgServerPropPath") != null) {
					textPath.setText(JCap.prop.getProperty("ImgServerPropPath"));
				}
				
			}
		});	

		// close the dialog pressing key Escape
		WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());

		// build the window.
		this.getContentPane().setLayout(new BorderLayout());
		this.setTitle(" \"imageServer.properties\"");
		this.getContentPane().add(mainPanel, BorderLayout.NORTH);
		this.getContentPane().add(scrollCurrentFile, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		this.validate();

		this.setResizable(false);
		// init runs last because it fills text fields created above and may open error dialogs
		// with this dialog as their parent.
		init();
	}

	/**
	 * Read "imageServer.properties" of the folder of the current image, if any, and fill the fields.
	 */
	private void init() {
	
		// With no image list, or an index past its end, nothing is read and serverFile stays
		// unchanged.
		if (JCap.images != null && JCap.imageIndex < JCap.images.length) {
			File folder = JCap.images[JCap.imageIndex];
			// An entry in the image list may itself be a directory; for an image file, the folder
			// that contains it is used.
			if (! folder.isDirectory()) // image is actually a file not a folder
				folder = folder.getParentFile();
			serverFile = new File(folder, "imageServer.properties");
			
			try {
				if (serverFile.exists()) {// there is already an "imageServer.properties" in displayed folder --> read it
					labelCurrentFile.setText(serverFile.getAbsolutePath());
					labelCurrentFile.setCaretPosition(0);
					Properties props = new Properties();
					// try-with-resources closes the stream even if load fails, and that failure
					// reaches the IOException handler below.
					try (FileInputStream in = new FileInputStream(serverFile)) {
						props.load(in);
					}
					// A missing key leaves the matching field unchanged instead of blanking it.
					if (props.getProperty("URL") != null)
						textURL.setText(props.getProperty("URL"));
					if (props.getProperty("path") != null)
						textPath.setText(props.getProperty("path"));
				}
				else {
					// serverFile still points into this folder, so Create can write the file here
					// even though none exists yet; the text fields keep their earlier contents.
					labelCurrentFile.setText("none");
				}
			} catch (FileNotFoundException ex) {
	    		// FileNotFoundException is caught before IOException because it is a subclass of
	    		// IOException, so reversing the two handlers would not compile.
	    		JOptionPane.showMessageDialog(this, "File file not found.", "Read error", JOptionPane.ERROR_MESSAGE);
			}
			 catch (IOException ex) {
  	    		JOptionPane.showMessageDialog(this, "Could not read file.", "Read error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Reload "imageServer.properties" of current folder.
	 */
	protected void reload() {
		if (JCap.images != null && JCap.imageIndex < JCap.images.length)
			init();
		else {
			// Clearing serverFile makes create and delete refuse to act until an image is shown
			// and reload runs again.
			serverFile = null;
    		labelCurrentFile.setText("none");
    		JOptionPane.showMessageDialog(this, "Can't reload file because no image is actually shown.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Create or overwrites the file "imageServer.properties" in the current folder.
	 */
	private void create() {
		if (serverFile != null) {
			try {
				String tURL = textURL.getText();
				String tPath = textPath.getText();
				Matcher urlMatcher = validURLPattern.matcher(tURL);
				Matcher pathMatcher = validPathPattern.matcher(tPath);
				if (urlMatcher.matches()) {
					// An empty path is accepted, so a file containing only a URL can be written.
					if (tPath.length() == 0 || pathMatcher.matches()) {
						// create URL just as a check; an invalid one throws MalformedURLException
						new URL(new StringBuffer(tURL).append(tPath).toString());
						
						StringBuffer sb = new StringBuffer();
						sb.append("# Image server settings").append(System.getProperty("line.separator"))
						  .append("URL=").append(tURL).append(System.getProperty("line.separator"))
						  .append("path=").append(tPath);// no LF at end !
						
						Util.saveFile(serverFile, sb);
						
						// Calling init again updates the label to the file's absolute path and
						// reloads the fields from what was actually written.
						if (serverFile.exists())
							init();
					}
					else {
						JOptionPane.showMessageDialog(this, "Path is not valid!\nPath must not begin but end with slash.", "Invalid path", JOptionPane.ERROR_MESSAGE);
					}
				}
				else {
		    		JOptionPane.showMessageDialog(this, "URL is not valid!\nURL has to begin with a protocol (i.e. http://) and to end with slash.", "Invalid URL", JOptionPane.ERROR_MESSAGE);
				}
			} catch (MalformedURLException e) {
	    		JOptionPane.showMessageDialog(this, "URL and path are not valid!", "Invalid URL and path", JOptionPane.ERROR_MESSAGE);
			} 

		}
		else {
    		JOptionPane.showMessageDialog(this, "Can't create file because no image is actually shown.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Delete the file "imageServer.properties" in the current folder, if any.
	 */
	private void delete() {
		if (serverFile != null) {
			// On success, init finds no file, so the label shows "none" while serverFile keeps
			// pointing to the same folder.
			if (Util.deleteFileSilently(serverFile))
				init();
			else
	    		JOptionPane.showMessageDialog(this, new StringBuffer("The file ").append(serverFile.getName()).append(" could not be deleted.").toString(), "Delete error", JOptionPane.ERROR_MESSAGE);
		}
		else {
    		JOptionPane.showMessageDialog(this, "Can't delete file because no image is actually shown.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Close this window and save location.
	 */
	public void closeWindow() {
		// The bounds are saved before dispose releases the dialog, so a new ImageServerPanel must
		// be created to show it again.
		Util.saveWindowPosition("ImgServerPropX", "ImgServerPropY", this.getBounds());
		this.dispose();
	}
}
