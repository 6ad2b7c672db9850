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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * ConvertMapInfoPanel creates a window that allows to convert old map info
 * files to new proper places.
 * It asks for some parameters and optionally collects the right files in a zip file
 * as a backup.
 * This component checks for old map info files in the actual folder that appeared
 * on creating new maps (e.g. "map_mapInfo.txt") and convert them to the new place
 * and file name in the parent directory of the current dir (named after the current dir).
 */
public class ConvertMapInfoPanel extends JDialog implements Closable, Runnable {
	private JPanel mainPanel = new JPanel();
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	private JCheckBox chkBackup = new JCheckBox("Make backup of old map info files");
	private JCheckBox chkRecursive = new JCheckBox("Include subfolders (recursive)");
	private JCheckBox chkOverwrite = new JCheckBox("Overwrite existing files");
	private JCheckBox chkDelete = new JCheckBox("Delete old map info files if conversion was successfull");
	private JButton btnHelp = new JButton("Help");
	private JButton btnSave = new JButton("Execute conversion");
	private JButton btnCancel = new JButton("Close");
	private int found = 0;
	private int copied = 0;
	private int overwritten = 0;
	private int deleted = 0;
	private String backup = "none";
	private JLabel labelProgress = new JLabel("Ready");
	private volatile Thread threadSearch = null;
	private volatile boolean cancel = false;
	private int nbOfChars = 40; // value of how many characters fit on the text label
	private StringBuffer helpText = new StringBuffer();
	private String oldMapFileName = Util.getFilenameLabel(Util.getMapFileName()) + "_mapInfo.txt"; // e.g. map_mapInfo.txt
	private JCap jcap = null;

	public ConvertMapInfoPanel(JCap _jcap) {
		super(_jcap, true);
		jcap = _jcap;

		helpText.append("Map info files contain information about the location of your photos on a map. ").
			append(System.getProperty("line.separator")).
			append("Maps itself may have such meta files too because they may be located on a map too. Older versions of JCapPM v3.0 saved such info related to the map image in the current folder. ").
			append(System.getProperty("line.separator")).
			append("However, since JCapPM v3.0, map info of maps (not of photos) are saved in files having the same name as the current folder (plus an extension) in the parent folder. ").
			append(System.getProperty("line.separator")).append(System.getProperty("line.separator")).
			append("If you want to reuse the old map info files with the actual version of JCapPM, you should convert them. ").
			append("Moreover, if you use JAlbum skin PositionMap v4.0 (and newer), you should convert them too.").
			append(System.getProperty("line.separator")).
			append("In order to convert, the name of the current used map file \"" + Util.getMapFileName() + "\" needs to be the same as the one you used at the time.").
			append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
		labelProgress.setBorder(BorderFactory.createTitledBorder("Status"));
		mainPanel.setLayout(new RiverLayout());
		mainPanel.setBorder(BorderFactory.createTitledBorder("Conversion settings"));
		mainPanel.add("left", chkBackup);
		mainPanel.add("br", chkRecursive);
		mainPanel.add("br", chkOverwrite);
		mainPanel.add("br", chkDelete);

		btnHelp.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					new MessageDialog(jcap, helpText, new Dimension(350, 330));
				}
			}
		);
		buttonPanel.add(btnHelp);

		btnSave.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					start();
				}
			}
		);
		buttonPanel.add(btnSave);
		btnCancel.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					cancel();
				}
			}
		);
		buttonPanel.add(btnCancel);

		// Restores the checkbox states saved by the last execute().
		chkBackup.setSelected(Util.isPropValue("CnvMIBackup", "1", true));
		chkRecursive.setSelected(Util.isPropValue("CnvMIRecursive", "1", true));
		chkOverwrite.setSelected(Util.isPropValue("CnvMIOverwrite", "1", true));
		chkDelete.setSelected(Util.isPropValue("CnvMIDelete", "1", true));

		// ---- Add everything to panel ----
		getContentPane().setLayout(new BorderLayout());
		setTitle("Map info file conversion");
		getContentPane().add(mainPanel,      BorderLayout.NORTH);
		getContentPane().add(labelProgress,  BorderLayout.CENTER);
		getContentPane().add(buttonPanel,    BorderLayout.SOUTH);
		validate();
		setResizable(false);

		addWindowListener(new WindowListener() {
			public void windowClosing(WindowEvent e) {
				// Closing the window during a run only raises the stop flag.
				cancel();
			}
			public void windowClosed(WindowEvent e) {}
			public void windowOpened(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
		WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
	}

	/**
	 * Resets the results, saves the options, searches the map info files,
	 * optionally backs them up and converts them.
	 */
	public void execute() {
		found = 0; // reset results
		copied = 0;
		overwritten = 0;
		deleted = 0;
		backup = "none";
		oldMapFileName = Util.getFilenameLabel(Util.getMapFileName()) + "_mapInfo.txt"; // e.g. map_mapInfo.txt
		// The map file name is read again here because it may have changed since the dialog was
		// built; the file filter in getMapInfoOfMapFiles() matches against this field.
		Dimension dim = mainPanel.getSize();
		// Approximate number of characters that fit across the panel, used to shorten the progress
		// path. For example, 400 px wide with an "A" 8 px wide gives 50.
		nbOfChars = (int) dim.getWidth() / mainPanel.getFontMetrics(mainPanel.getFont()).stringWidth("A");

		// save last used options
		JCap.prop.setProperty("CnvMIBackup",    Util.getSelected(chkBackup) + "");
		JCap.prop.setProperty("CnvMIRecursive", Util.getSelected(chkRecursive) + "");
		JCap.prop.setProperty("CnvMIOverwrite", Util.getSelected(chkOverwrite) + "");
		JCap.prop.setProperty("CnvMIDelete",    Util.getSelected(chkDelete) + "");

		if (JCap.images != null && JCap.images.length > JCap.imageIndex) { // is the actual path valid
			File f = JCap.images[JCap.imageIndex]; // current file
			// If the current entry is a file, its folder is searched instead.
			if (!f.isDirectory()) f = f.getParentFile();

			// get files
			File[] files = getMapInfoOfMapFiles(f, Util.isPropValue("CnvMIRecursive", "1", false)); // get map info files to copy

			if (Util.isPropValue("CnvMIBackup", "1", false)) {
				// The zip is written into the searched top folder, not into each subfolder.
				backup = f.getAbsolutePath() + File.separator + "mapInfoOfMap.zip"; // name of zip
				if (Zipper.zip(files, backup, true) == 0) backup = "none"; // nothing was zipped
			}
			// Conversion runs after the backup, so the zip still holds files that a move or delete
			// removes next.
			copyMapInfoFiles(files, Util.isPropValue("CnvMIOverwrite", "1", false), Util.isPropValue("CnvMIDelete", "1", false)); // convert files

		} else {
			JOptionPane.showMessageDialog(this, "Can't execute conversion because the current path is invalid.", "Conversion error", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Copies each map info file into the parent folder of its folder, named
	 * after that folder.
	 */
	private void copyMapInfoFiles(File[] filesToCopy, boolean overwrite, boolean delete) {
		// found is set only when files exist; run() shows the summary only if found > 0, so an
		// empty search ends with just this message.
		if (filesToCopy != null && filesToCopy.length > 0) {
			found = filesToCopy.length;
			// cancel is checked before each file, so a stop keeps the files already converted.
			for (int actFile=0; (!cancel && actFile < filesToCopy.length); actFile++) {
				File newFile = filesToCopy[actFile].getParentFile();
				if (newFile != null) {
					// Target is the folder's parent, named after the folder. For example,
					// /photos/trip/map_mapInfo.txt becomes /photos/trip_mapInfo.txt.
					newFile = new File(newFile.getParentFile(), newFile.getName() + "_mapInfo.txt");

					// copy files
					if (newFile.exists()) { // if there is already a file
						// When overwrite is off, an existing target is skipped and nothing is
						// counted.
						if (overwrite) { // and overwrite flag is true => overwrite it
							if (delete) {
								if (Util.copyFile(filesToCopy[actFile], newFile)) {
									copied++;
									overwritten++;
									// The old file is deleted only after a successful copy.
									if (Util.deleteFileSilently(filesToCopy[actFile])) deleted++;
								}
							} else {
								if (Util.copyFile(filesToCopy[actFile], newFile)) {
									copied++;
									overwritten++;
								}
							}
						}
					} else { // there is no file => create it
						if (delete) {
							// A move counts as both copied and deleted. If renameTo fails, the
							// file stays in place, no copy is tried, and nothing is counted.
							if (filesToCopy[actFile].renameTo(newFile)) { // move
								copied++;
								deleted++;
							}
						} else {
							if (Util.copyFile(filesToCopy[actFile], newFile)) copied++;
						}
					}
				}
			} // end for
		} else {
			JOptionPane.showMessageDialog(this, "No files to convert found.", "Conversion result", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Searches for map info files (old directory) for a map.
	 */
	private File[] getMapInfoOfMapFiles(File folder, boolean recursive) {
		File[] files = null;
		// Returns null on stop, for a null folder or for a non-directory, so recursion ends as
		// soon as cancel is set.
		if (!cancel && folder != null && folder.isDirectory()) {
			String label = folder.getAbsolutePath();
			// Keeps the head and tail of a long path. With nbOfChars 40, the first 20 and last 20
			// characters are joined by " [...] ".
			if (label.length() > nbOfChars) label = label.substring(0, nbOfChars / 2) + " [...] " + label.substring(label.length() - (nbOfChars - nbOfChars / 2));
			labelProgress.setText(label);

			files = folder.listFiles( // get map info files
				new FileFilter() {
					public boolean accept(File f) {
						// The name must match exactly (case-sensitive), so only files named after
						// the current map file are found.
						if ((f != null) && (!f.isDirectory()) && f.getName().equals(oldMapFileName)) {
							return true; // if it is a file and it has the right name
						} else return false;
					}
				}
			);
			// get files recursive
			if (recursive) {
				File[] folders = folder.listFiles( // get subdirectories
					new FileFilter() {
						public boolean accept(File f) {
							if ((f != null) && f.isDirectory()) {
								return true; // if it is a directory
							} else return false;
						}
					}
				);
				if (folders != null) {
					for (int i=0; i < folders.length; i++) {
						// Results of every subfolder are appended to this folder's matches, to any
						// depth.
						files = Util.addFileArray(files, getMapInfoOfMapFiles(folders[i], recursive));
					}
					return files;
				}
			}
		}
		return files;
	}

	/**
	 * Displays result after conversion.
	 */
	private void showResult() {
		String ended = (cancel) ? "interrupted" : "completed";
		StringBuffer text = new StringBuffer();
		text.append("Conversion " + ended).
			append(System.getProperty("line.separator")).
			append("Results:").
			append(System.getProperty("line.separator")).
			append("Backup: " + backup).
			append(System.getProperty("line.separator")).
			append("Files found: " + found).
			append(System.getProperty("line.separator")).
			append("Files copied: " + copied).
			append(System.getProperty("line.separator")).
			append("Files overwritten: " + overwritten).
			append(System.getProperty("line.separator")).
			append("Files deleted: " + deleted);

		JOptionPane.showMessageDialog(this, text.toString(), "Conversion result", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Starts the conversion process.
	 */
	public void start() {
		// A second press starts nothing while threadSearch is still set.
		if (threadSearch == null) {
			threadSearch = new Thread(this);
			threadSearch.start();
		}
	}

	/**
	 * Executes conversion process.
	 */
	public void run() {
		// Runs only when launched through start(); a direct call with no thread set does nothing.
		if (threadSearch != null) {
			// While this reads "Stop", cancel() raises the flag instead of closing the window.
			btnCancel.setText("Stop"); // activate cancel button
			// Cleared here so an earlier stop does not abort the new run.
			cancel = false;
			execute();
			btnCancel.setText("Close");
			labelProgress.setText("Done");
			threadSearch = null;
			if (found > 0) showResult();
		}
	}

	/**
	 * Cancels the conversion process or closes the window if none is running.
	 */
	private void cancel() {
		// A press during a run stops it; a press with no run closes the window.
		Thread worker = threadSearch;
		if (worker != null && worker.isAlive()) {
			cancel = true;
		} else {
			closeWindow();
		}
	}

	/**
	 * Close window. This method performs necessary steps before closing
	 * the window (e.g. saving the current position/size).
	 */
	public void closeWindow() {
		// Position is stored before dispose() while the bounds are still those of the shown
		// window.
		Util.saveWindowPosition("CnvMapInfosX", "CnvMapInfosY", getBounds());
		dispose();
	}
}
