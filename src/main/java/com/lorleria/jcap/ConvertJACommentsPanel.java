package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.dradedex.util.IO;
import se.dradedex.util.Replacer;

/**
 * Provide methods to create JAlbum comments from captions or descriptions and to (re-)create 
 * captions or descriptions from JAlbum comments. 
 *
 */
public class ConvertJACommentsPanel extends JDialog implements Closable, Runnable {
	
	private static final String commentFileName = "comments.properties";
	
	/**
	 * These values equal the indices of comboOw, which execute() passes through unchanged.
	 */
	private static final int OW_NEVER = 0;
	private static final int OW_ALWAYS = 1;
	private static final int OW_ASK = 2;
	private static final int OW_APPEND = 3;
	
	private JPanel configPanel = new JPanel();
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	JComboBox comboAction = new JComboBox(new String[] {"Create JAlbum comments from: ", "Convert JAlbum comments to: "});
	private ButtonGroup radioFile = new ButtonGroup();
	private JRadioButton radioFileCaptions = new JRadioButton("JCapPM captions");
	private JRadioButton radioFileDescription = new JRadioButton("JCapPM descriptions");
	private JCheckBox chkEmptySrc = new JCheckBox("Nonexisting source deletes destination");
	private JCheckBox chkRecursive = new JCheckBox("Include subfolders (recursive)");
	JComboBox comboOw = new JComboBox(new String[] {"Never", "Always", "Ask", "Append"});
	private JButton btnHelp = new JButton("Help");
	private JButton btnSave = new JButton("Execute conversion");
	private JButton btnCancel = new JButton("Close");
	private JLabel labelProgress = new JLabel("Ready");
	private volatile Thread threadSearch = null;		//Thread used for searching
	private volatile boolean cancel = false;			//Will be set by pressing the cancel button
	private int nbOfChars= 40;							//Number of characters for the given width of $configPanel
	private int nbOfDeletedComments = 0;
	private int nbOfConvertedComments = 0;
	private StringBuffer helpText = new StringBuffer();
	private Replacer jcapToJalbumLineSeparatorReplacer = new Replacer();
	
	private JCap jcap = null;
	
	public ConvertJACommentsPanel(JCap _jcap) {
		// The dialog is modal toward the JCap frame.
		super(_jcap, true);
		jcap = _jcap;

		// Meta files use Util.LINE_SEPARATOR between lines while JAlbum comments use "\n", so this
		// replacer brings JCapPM text into JAlbum form before the two are compared.
		jcapToJalbumLineSeparatorReplacer.add(Util.LINE_SEPARATOR, "\n");
		
		helpText
			.append("JAlbum saves comments for photos in one file \"" + commentFileName + "\" per folder.")
			.append(System.getProperty("line.separator"))
			.append("JCapPM allows you to create such file(s) based on JCapPM captions or descriptions. ")
			.append("Inversely you may convert existing JAlbum comments to JCapPM caption or description files.")
			.append(System.getProperty("line.separator"))
			.append(System.getProperty("line.separator"))
			.append("If \"")
			.append(chkEmptySrc.getText())
			.append("\" is selected then JCapPM deletes those lines from JAlbum comments which don't have a correspondent caption or description (JCapPM meta file). ")
			.append("Inversely, JCapPM deletes those captions or descriptions (JCapPM meta files) which don't have a correspondent line in JAlbum comments file.")
			.append(System.getProperty("line.separator"))
			.append(System.getProperty("line.separator"))
			.append("Orphaned comments (comments without photo) won't be converted nor touched.")
			.append(System.getProperty("line.separator"))
			.append(System.getProperty("line.separator"));
		
		// The action commands line up with the CnvJACFile values read in presetFields: "1" selects
		// descriptions, and any other value selects captions.
		radioFileCaptions.setActionCommand("0");
		radioFileDescription.setActionCommand("1");
		radioFile.add(radioFileCaptions);
		radioFile.add(radioFileDescription);
		
		labelProgress.setBorder(BorderFactory.createTitledBorder("Status"));
		
		configPanel.setLayout(new RiverLayout());
		configPanel.setBorder(BorderFactory.createTitledBorder("Conversion settings"));
		configPanel.add("left", comboAction);
		configPanel.add("br", radioFileCaptions);
		configPanel.add("br", radioFileDescription);
		configPanel.add("br", Box.createVerticalStrut(5));
		configPanel.add("br", chkEmptySrc);
		configPanel.add("br", chkRecursive);
		configPanel.add("br", new JLabel("Overwrite: "));
		configPanel.add(comboOw);
		
		btnHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				new MessageDialog(jcap, helpText, new Dimension(400, 275));
			}
		});
		buttonPanel.add(btnHelp);
		
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				start();
			}
		});
		buttonPanel.add(btnSave);
		
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancel();
			}
		});
		buttonPanel.add(btnCancel);
		
		comboAction.setEditable(false);
		presetFields();
		
		getContentPane().setLayout(new BorderLayout());
		setTitle("JAlbum comments conversion");
		
		getContentPane().add(configPanel, BorderLayout.NORTH);
		getContentPane().add(labelProgress, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		validate();
		
		setResizable(false);
		addWindowListener(new WindowListener() {
            public void windowClosing(WindowEvent e) { cancel(); }
            public void windowClosed(WindowEvent e) { }
            public void windowOpened(WindowEvent e) { }
            public void windowIconified(WindowEvent e) { }
            public void windowDeiconified(WindowEvent e) { }
            public void windowActivated(WindowEvent e) { }
            public void windowDeactivated(WindowEvent e) { }
        });
		WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
		
	}

	/**
	* Preset all fields depending on the defaults in the property file.
	*/
	private void presetFields() {
		// Unknown or missing values fall back to index 0, which is creating JAlbum comments.
		if (Util.isPropValue("CnvJACAction", "0", true)) {
			comboAction.setSelectedIndex(0); 
		} else if (Util.isPropValue("CnvJACAction", "1", true)) {
			comboAction.setSelectedIndex(1);
		} else {
			comboAction.setSelectedIndex(0);
		}
		
		if (Util.isPropValue("CnvJACFile", "1", true)) {
			radioFileDescription.setSelected(true);
		} else { //any other value will select the captions
			radioFileCaptions.setSelected(true);
		}
		chkEmptySrc.setSelected(Util.isPropValue("CnvJACEmptySrc", "1", true));
		chkRecursive.setSelected(Util.isPropValue("CnvJACRecursive", "1", true));
		// Unknown or missing values fall back to "Never".
		if (Util.isPropValue("CnvJACOw", "0", true)) {
			comboOw.setSelectedIndex(0); 
		} else if (Util.isPropValue("CnvJACOw", "1", true)) {
			comboOw.setSelectedIndex(1);
		} else if (Util.isPropValue("CnvJACOw", "2", true)) {
			comboOw.setSelectedIndex(2);
		} else if (Util.isPropValue("CnvJACOw", "3", true)) {
			comboOw.setSelectedIndex(3);
		} else {
			comboOw.setSelectedIndex(0);
		}
		
	}
	
	/**
	* Save the fields in the property file as defaults for the next execution and run the conversion
	* starting at the current path.
	*/
	public void execute() {
		
		boolean isCreateJAC = (comboAction.getSelectedIndex() == 0);
		boolean useCaptionFile = (radioFileCaptions.isSelected());
		boolean emptySrcDel = chkEmptySrc.isSelected();
		boolean recursive = chkRecursive.isSelected();
		int overwrite = comboOw.getSelectedIndex();
				
		//Save the fields as defaults
		JCap.prop.setProperty("CnvJACAction", ""+comboAction.getSelectedIndex());
		JCap.prop.setProperty("CnvJACFile", ""+Util.getSelectedButton(radioFile));
		JCap.prop.setProperty("CnvJACEmptySrc", ""+Util.getSelected(chkEmptySrc));
		JCap.prop.setProperty("CnvJACRecursive", ""+Util.getSelected(chkRecursive));
		JCap.prop.setProperty("CnvJACOw", ""+comboOw.getSelectedIndex());
		
		//Calculate the number of characters available for the current path name
		Dimension dim = configPanel.getSize();
		// Estimates how many characters fit on the status line from the width of "A". For example,
		// a 400 px panel with an 8 px "A" gives 50.
		nbOfChars = (int) dim.getWidth() / configPanel.getFontMetrics(configPanel.getFont()).stringWidth("A");
		// Counters are reset on each run, so the summary reports only this execution.
		nbOfDeletedComments = 0;
		nbOfConvertedComments = 0;
		
		File startFolder =(new File(jcap.getTextPath())); 
		if (startFolder != null && startFolder.exists()) {
			// A file path is replaced by its containing folder.
			if (!startFolder.isDirectory()) { //in case the start folder is a file
				startFolder = startFolder.getParentFile();
			}
			executeOneFolder(startFolder, recursive, emptySrcDel, isCreateJAC, useCaptionFile, overwrite);
		} else {
			JOptionPane.showMessageDialog(this, "Can't execute conversion because the current path is invalid.", "Conversion error", JOptionPane.WARNING_MESSAGE);
		}
		
	}

	/**
	 * Executes the conversion wizard for the selected directory and all subfolders if recursive is set to true.
	 * @param folder The starting folder
	 * @param emptySrcDel Are destinations without an existing source to be deleted?
	 * @param isCreateJAC direction of the conversion:
	 *			<ul><li>true: create JAlbum comments from captions or descriptions</li> 
	 *			<li>false: convert JAlbum comments to JCapPM captions or descriptions</li></ul>
	 * @param useCaptionFile Are the JCapPM captions used?
	 * <ul><li>true: use captions</li>
	 * <li>false: use descriptions</li></ul>
	 */
	private void executeOneFolder(File folder, boolean recursive, boolean emptySrcDel, boolean isCreateJAC, boolean useCaptionFile, int overwrite) {
		
		//Execute subfolders first if recursive was selected
		if (recursive) {
			File[] subfolders = folder.listFiles(new FileFilter() {
							public boolean accept(File f) {
								if (f != null && f.isDirectory()) {
									return true;
								}
								return false;
							}
			}); 
			
			// Subfolders are handled before the folder itself, so the status label reaches the
			// starting folder last. Once cancel is set, the remaining subfolders are skipped.
			for (int i=0; subfolders != null && i<subfolders.length && !cancel; i++) {
				executeOneFolder(subfolders[i], recursive, emptySrcDel, isCreateJAC, useCaptionFile, overwrite);
			}
		}
		
		String label = folder.getAbsolutePath();
		if (label.length() > nbOfChars) {
			// Keeps the head and tail of the path around " [...] ". With nbOfChars 40 and a 60
			// character path, this shows the first 20 and the last 20 characters, 47 in all. For
			// an odd value such as 41, the tail gets the extra character.
			label = label.substring(0, nbOfChars/2) + " [...] " + label.substring(label.length()-(nbOfChars-nbOfChars/2));
		}
		labelProgress.setText(label);
		
		// The map is loaded once and shared by the delete step and the create step. In the JAlbum
		// direction the delete step removes entries in place, so creation then works on the pruned
		// map.
		Map jaComments = loadJAComments(folder);
		if (jaComments == null) { return; }

		// Deletion runs before creation. Meta files or comments removed here are therefore never
		// offered to the overwrite/append dialogs below.
		if (emptySrcDel) {
			if (isCreateJAC) {
				deleteJAComments(folder, jaComments, useCaptionFile);
			} else {
				deleteJCapFiles(folder, jaComments, useCaptionFile);
			}
		}
		
		if (isCreateJAC) {
			createJAComments(folder, jaComments, useCaptionFile, overwrite);
		} else {
			createJCapFiles(folder, jaComments, useCaptionFile, overwrite);
		}
		
	}

	/**
	 * Delete the JAlbum comments which have no correspondent JCapPM source file.
	 * @param folder
	 * @param jaComments
	 * @param useCaptionFile Are the JCapPM captions used?
	 * <ul><li>true: use captions</li>
	 * <li>false: use descriptions</li></ul>
	 */
	private void deleteJAComments(File folder, Map jaComments, boolean useCaptionFile) {
		
		HashMap jcapFiles = getJCapFiles(folder, useCaptionFile);
		
		//Remove the JAlbum comments of existing files without metafile
		Iterator iter = jaComments.keySet().iterator();
		while (iter.hasNext() && !cancel) {
			String imgFileName = (String)iter.next();
			File imgFile = new File(folder, imgFileName);
			// Entries for images that no longer exist are kept, so orphaned comments survive.
			// jcapFiles is keyed by File objects built from the same folder, so the lookup matches
			// on path.
			if (imgFile != null && imgFile.exists()) {
				File metaFile = (File)jcapFiles.get(imgFile);
				if (metaFile == null || !metaFile.exists()) {
					// The entry is removed even when its value is null, but only non-null values
					// count as deleted comments.
					if (jaComments.get(imgFileName) != null) {
						nbOfDeletedComments++;
					}
					iter.remove();
				}
			}
		}
		
		//Create/Overwrite the comments file
		writeMapFile(folder, jaComments);

	}

	/**
	 * Delete the JCapPM source files without JAlbum comments.
	 * @param folder
	 * @param jaComments
	 * @param useCaptionFile Are the JCapPM captions used?
	 * <ul><li>true: use captions</li>
	 * <li>false: use descriptions</li></ul>
	 */
	private void deleteJCapFiles(File folder, Map jaComments, boolean useCaptionFile) {
		
		HashMap jcapFiles = getJCapFiles(folder, useCaptionFile);
		
		//Remove the JCapPM files without JAlbum comments
		Iterator iter = jcapFiles.keySet().iterator();
		while (iter.hasNext() && !cancel) {
			File imgFile = (File)iter.next();
			// A null or empty JAlbum comment counts as no comment, so the meta file is deleted.
			if (!hasValue((String)jaComments.get(imgFile.getName()))) {
				//delete the corresponding file
				if (deleteIfExist((File)jcapFiles.get(imgFile))) {
					//remember how many comments were deleted
					nbOfDeletedComments++;
				}
			}
		}

	}

	/**
	 * Deletes the file only if it exist.
	 * @param toDelete
	 * @return true if the file did exist and was deleted, false otherwise.
	 */
	private boolean deleteIfExist(File toDelete) {
		if (toDelete.exists()) {
			return Util.deleteFile(toDelete);
		} else {
			return false;
		}
	}

	/**
	 * Create JCapPM meta files out of JAlbum comments.<br>
	 * Depending on the overwrite argument the following actions can be taken if meta files exist and already contain a different comment:
	 * <ul><li>overwrite - if true overwrites the meta file, if false does <strong>not</strong> overwrite.</li>
	 * <li>ask - if true asks the user whether the meta file should be overwritten or not, regardless of the value of overwrite.</li>
	 * <li>append - if true appends the comment to the existing meta file.</li></ul>
	 * <i>Note 1: An asking dialog allows the user to overwrite, to not overwrite or to append a comment regardless of the value of overwrite.</i><br>
	 * <i>Note 2: append and overwrite in some cases block each other without the possiblity ask the user.</i>.
	 *
	 * @param folder The directory containing the source files
	 * @param jaComments a list of JAlbum comments, key = file name, value = comment
	 * @param useCaptionFile is <code>true</code> JCapPM captions are used, if <code>false</code> descriptions are used.
	 * @param overwrite 
	 * <ul><li>{@link #OW_ALWAYS }: comments will be overwritten without asking.</li>
	 * <li>{@link #OW_NEVER }: comments won't be created.</li>
	 * <li>{@link #OW_ASK }: the user will be asked what to do.</li>
	 * <li>{@link #OW_APPEND }: the comment will be appended to the existing one.</li></ul>
	 * <i>Note 1: An asking dialog allows the user to overwrite, to not overwrite or to append a comment regardless of the value of overwrite.</i><br>
	 * <i>Note 2: append and overwrite in some cases block each other without the possiblity ask the user.</i>
	 */
	private void createJCapFiles(File folder, Map jaComments, boolean useCaptionFile, int overwrite) {
		
		// -1 means no choice was made. The value is only reassigned under OW_ASK. A dialog closed
		// without a choice also returns -1, so nothing is written.
		int userChoice = -1;
		// Indices matter: 0 keep, 1 overwrite, 2 append, 3 cancel all. These are the numbers
		// tested against userChoice below.
		Object[] writeOptions = {"don't overwrite", "overwrite", "append", "cancel all"};
		Object[] deleteOptions = {"don't delete", "delete", "cancel all"};
		
		Iterator iter = jaComments.keySet().iterator();
		while (iter.hasNext() && !cancel) {
			String imgFileName = (String)iter.next();
			File imgFile = new File(folder, imgFileName);
			// Only comments whose image file still exists are converted. Orphaned entries are
			// ignored, as the help text says.
			if (imgFile != null && imgFile.exists()) {
				File metaFile;
				if (useCaptionFile) {
					metaFile = Util.getCaptionFile(imgFile);
				} else {
					metaFile = Util.getDescriptionFile(imgFile);
				}

				String jaComment = (String)jaComments.get(imgFileName);
				String jcapComment = Util.readFile(metaFile, Util.LINE_SEPARATOR);
				if (hasValue(jaComment)) {
					if (hasValue(jcapComment)) {
						//test to avoid unnecessary user interaction
						if (!isJcapEqualJa(jcapComment, jaComment)) {
							if (overwrite == OW_ASK) {
								userChoice = JOptionPane.showOptionDialog(this, 
										"JCapPM meta file: " + metaFile.getAbsolutePath() + "\n"
										+ "contains: " + jcapComment + "\n\n"
										+ "JAlbum comment: " + jaComment + "\n\n"
										+ "What do you want to do with the JCapPM meta file?",
										"A different comment already exists",
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE,
										null,
										writeOptions,
										writeOptions[0]);
								// Choice 3 matches neither the overwrite nor the append branch, so
								// the current file stays as it is. The loop stops before the next
								// file.
								if (userChoice == 3) { //cancel all
									cancel = true;
								}
								//we don't do userChoice==0 here because we don't want an opportunity for the next "if"
							}
							// Only one of the overwrite and append branches can run, because
							// overwrite holds a single mode and userChoice a single answer.
							if (overwrite == OW_ALWAYS || userChoice == 1) { //overwrite
								if (Util.saveFile(metaFile, jaComment)) {
									nbOfConvertedComments++;
								}
							}
							if (overwrite == OW_APPEND || userChoice == 2) { //append
								// The meta file keeps the JCapPM separator, and jcapComment was
								// read with it, so both halves use the same separator.
								if (Util.saveFile(metaFile, jcapComment + Util.LINE_SEPARATOR + jaComment)) { //use non-JAC line separator here!!
									nbOfConvertedComments++;
								}
							}
						
						}							
					} else {
						if (Util.saveFile(metaFile, jaComment)) {
							nbOfConvertedComments++;
						}
					}
				} else { //jaComment is empty
					// An empty JAlbum comment only deletes an existing meta file under OW_ALWAYS
					// or when the user picks "delete". OW_NEVER and OW_APPEND leave the file
					// alone.
					if (metaFile != null && metaFile.exists()) {
						if (overwrite == OW_ASK) {
							userChoice = JOptionPane.showOptionDialog(this, 
									"JCapPM meta file: " + metaFile.getAbsolutePath() + "\n"
									+ "contains: " + jcapComment + "\n\n"
									+ "The JAlbum comment is empty but a JCapPM meta file exists.\n"
									+ "Do you want to delete the JCapPM meta file?",
									"Empty JAlbum comment",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									deleteOptions,
									deleteOptions[0]);
							// In deleteOptions "cancel all" is index 2, not 3 as in writeOptions.
							if (userChoice == 2) { //cancel all
								cancel = true;
							}
						}
						if (overwrite == OW_ALWAYS || userChoice == 1) { //overwrite/delete
							if (deleteIfExist(metaFile)) {
								nbOfDeletedComments++;
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Create JAlbum comments out of JCapPM meta files (captions or descriptions).<br>
	 * Depending on the overwrite argument the following actions can be taken if JAlbum comments exist and already contain a different comment:
	 * <ul><li>overwrite - if true overwrites the JAlbum comment, if false does <strong>not</strong> overwrite.</li>
	 * <li>ask - if true asks the user whether the JAlbum comment should be overwritten or not, regardless of the value of overwrite.</li>
	 * <li>append - if true appends the comment to the existing JAlbum comment.</li></ul>
	 * <i>Note 1: An asking dialog allows the user to overwrite, to not overwrite or to append a comment regardless of the value of overwrite.</i>
	 * <i>Note 2: append and overwrite in some cases block each other without the possiblity ask the user.</i>.
	 *
	 * @param folder The directory containing the source files
	 * @param jaComments a list of JAlbum comments, key = file name, value = comment; written to the comments file afterwards
	 * @param useCaptionFile is <code>true</code> JCapPM captions are used, if <code>false</code> descriptions are used.
	 * @param overwrite 
	 * <ul><li>{@link #OW_ALWAYS }: comments will be overwritten without asking.</li>
	 * <li>{@link #OW_NEVER }: comments won't be created.</li>
	 * <li>{@link #OW_ASK }: the user will be asked what to do.</li>
	 * <li>{@link #OW_APPEND }: the comment will be appended to the existing one.</li></ul>
	 * 
	 */
	private void createJAComments(File folder, Map jaComments, boolean useCaptionFile, int overwrite) {
		
		int userChoice = -1;
		Object[] options = {"don't overwrite", "overwrite", "append", "cancel all"};
		
		HashMap jcapFiles = getJCapFiles(folder, useCaptionFile);
		
		Iterator iter = jcapFiles.keySet().iterator();
		while (iter.hasNext() && !cancel) {
			File imgFile = (File)iter.next();
			File metaFile = (File)jcapFiles.get(imgFile);
			String jaComment = (String)jaComments.get(imgFile.getName());
			// Read with "\n" so the text can go straight into the JAlbum map, which uses "\n" as
			// its line separator.
			String jcapComment = Util.readFile(metaFile, "\n");
			// Identical comments, with line separators ignored, and a missing or empty meta file
			// cause no change, no dialog and no count.
			if (hasValue(jaComment)) { //there is already a comment
				//test to avoid unnecessary user interaction
				if (hasValue(jcapComment) && !isJcapEqualJa(jcapComment, jaComment)) { 
					if (overwrite == OW_ASK) {
						userChoice = JOptionPane.showOptionDialog(this, 
									"File: " + imgFile.getAbsolutePath() + "\n"
									+ "JAlbum comment:" + "\n" + jaComment + "\n\n"
									+ "JCapPM meta file content:" + "\n" + jcapComment + "\n\n"
									+ "What do you want to do with the JAlbum comment?",
									"A different comment already exists",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									options,
									options[0]);
						if (userChoice == 3) { //cancel all
							cancel = true;
						}
						//we don't do userChoice==0 here because we don't want an opportunity for append
					}
					// Under OW_NEVER a differing existing comment is never replaced. Only images
					// without a JAlbum comment get one.
					if (overwrite == OW_ALWAYS || userChoice == 1) { //overwrite
						//replace comment
						jaComments.put(imgFile.getName(), jcapComment);
						nbOfConvertedComments++;
					} 
					if (overwrite == OW_APPEND || userChoice == 2) { //append
						// The newline is only added when there is text to append, so the comment
						// never gets a trailing separator.
						String sep = "";
						if (hasValue(jcapComment)) {
							sep = "\n";
						}
						//concatenate comments
						jaComments.put(imgFile.getName(), jaComment + sep + jcapComment);
						nbOfConvertedComments++;
					}
				}
			} else { //there is no JAlbum comment yet
				// A missing or empty meta file adds no entry.
				if (hasValue(jcapComment)) {
					//insert JAlbum comment
					jaComments.put(imgFile.getName(), jcapComment);
					nbOfConvertedComments++;
				}
			}
		}
		
		// The comments file is rewritten even when nothing changed.
		writeMapFile(folder, jaComments);
		
	}

	/**
	 * Is jc exactly equal to ja if line separators are ignored? <br>
	 * JAlbum line separator = "\n". <br>
	 * All occurrences of the JCapPM line separator in jc are replaced by "\n" for the comparison.
	 *
	 * @param jc
	 * @param ja
	 */
	private boolean isJcapEqualJa(String jc, String ja) {
		return jcapToJalbumLineSeparatorReplacer.replace(jc).equals(ja);
	}

	/**
	 * Store the contents of jaComments in the comments file of the given folder.
	 * @param folder
	 * @param jaComments
	 */
	private void writeMapFile(File folder, Map jaComments) {
		try {
			IO.writeMapFile(jaComments, new File(folder, commentFileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does toTest have a real value or is it null or empty?
	 * @param toTest
	 * @return <code>true</code> if the comment exists and is non-empty, <code>false</code> otherwise.
	 */
	private boolean hasValue(String toTest) {
		if (toTest == null || toTest.equals("")) { return false; }
		return true;
	}

	/**
	 * Loads the JAlbum comment list out of the file in the folder argument: comments.properties.<br>
	 * If the file doesn't exist, an empty file is created and an empty Map will be returned.
	 * @param folder
	 * @return a Map with all key-value-pairs as found in the comment list of the given directory, or null if it can't be read.
	 */
	private Map loadJAComments(File folder) {
		Map result = new HashMap();

		try {
			File f = new File(folder, commentFileName);
			// The file is created if absent, so every visited folder is left with a comments file,
			// in either direction.
			if (!f.exists()) {
				f.createNewFile();
			}
			// On an IOException null is returned, and the folder is skipped so that its comments
			// file is not written over.
			result = IO.readMapFile(f);
		} catch (IOException e) {
			return null;
		}
		
		return result;
	}

	/**
	 * Gets all JCapFiles in the respective folder
	 * @param useCaptionFile is <code>true</code> JCapPM captions are used, if <code>false</code> descriptions are used.
	 * @param folder
	 */
	private HashMap getJCapFiles(File folder, boolean useCaptionFile) {
		HashMap result = new HashMap(); 
		
		File[] images = null;
		File jcapFile = null;		
		
		// A null or non-directory folder gives an empty map.
		if (folder == null || !folder.isDirectory()) { return result; }
		
		//Get all folders and all files with a supported file type ending, except the map file
		images = folder.listFiles(new FileFilter() {
							public boolean accept(File f) {
								// Subfolders are included along with supported images, so folders
								// with their own caption or description file are converted too.
								// The comments file itself is excluded.
								if (f != null && !Util.isMapFile(f)
										&& (f.isDirectory() 
													|| Util.isSupportedFileType(f.getName()))) {
									return true;
								}
								return false;
							}
		});

		for (int i=0; images != null && i<images.length && !cancel; i++) {
			if (useCaptionFile) {
				jcapFile = Util.getCaptionFile(images[i]);
			} else {
				jcapFile = Util.getDescriptionFile(images[i]);
			}
			// Entries are skipped when no meta file is returned, or when the very same File object
			// comes back.
			if (jcapFile != null && jcapFile != images[i]) {
				result.put(images[i], jcapFile);
			}
		}
		
		return result;
	}

	
	public void start() {
		// Only one conversion thread runs at a time. Pressing "Execute" again while it runs does
		// nothing.
		if(threadSearch == null){
			threadSearch = new Thread(this);
			threadSearch.start();
		}
	}

	public void run() {
		// Work is only done when the thread was started through start(), which sets threadSearch
		// first.
		if(threadSearch != null) {
			btnCancel.setText("Stop");
			cancel = false;
			
			//Here the conversion runs...
			execute();
			
		    btnCancel.setText("Close");
		    // "comment" is singular only for exactly one converted comment.
		    String c1 = (nbOfConvertedComments != 1) ? " comments " : " comment ";
		    labelProgress.setText("Done! " + nbOfConvertedComments + c1 + "created and " + nbOfDeletedComments + " deleted.");
		    threadSearch = null;
		}
	}
	
	/**
	 * While a conversion runs, this only requests a stop. The window closes only once the
	 * conversion thread has ended.
	 */
	private void cancel() {
		Thread worker = threadSearch;
		if (worker != null && worker.isAlive()) {
			 cancel = true;
		} else {
			closeWindow();
		}
	}
	
	/**
	 * Saves the window position and closes the window.
	 */
	public void closeWindow() {
		Util.saveWindowPosition("CnvJACommentsX", "CnvJACommentsY", getBounds());
		dispose();
	}
	
}
