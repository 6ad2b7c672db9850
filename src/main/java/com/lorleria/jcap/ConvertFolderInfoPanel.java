/*
 * Converts old "_folderInfo.txt" files into "<folder>_description.txt" files in each folder's
 * parent. The Execute button calls start(), which runs run() on a worker thread. run() calls
 * execute(), which stores the checkbox choices in JCap.prop and collects the old files from the
 * folder of the current image, including subfolders if chosen. execute() then zips a backup if
 * asked for and copies or moves the files, counting the outcomes for showResult. The Close/Stop
 * button and closing the window both call cancel(). While the worker is alive, cancel() only sets
 * the cancel flag, which the search and copy loops check between steps; otherwise it closes the
 * dialog.
 */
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
 * This class handles the folder info conversion from older JCapPM versions.
 * 
 */
public class ConvertFolderInfoPanel extends JDialog implements Closable, Runnable {
    private JPanel configPanel = new JPanel();
    private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JCheckBox chkBackup = new JCheckBox("Make backup of old folder info files");
    private JCheckBox chkRecursive = new JCheckBox("Include subfolders (recursive)");
    private JCheckBox chkOverwrite = new JCheckBox("Overwrite existing files");
    private JCheckBox chkDelete = new JCheckBox("Delete old folder info files if conversion was successfull");
    private JButton btnHelp = new JButton("Help");
    private JButton btnSave = new JButton("Execute conversion");
    private JButton btnCancel = new JButton("Close");
    /**
     * These result counters and the backup path are reset at the start of each execute() and
     * reported by showResult().
     */
    private int found = 0;
    private int copied = 0;
    private int overwritten = 0;
    private int deleted = 0;
    /**
     * Holds the zip path only when a backup was made; otherwise it reads "none".
     */
    private String backup = "none";
    private JLabel labelProgress = new JLabel("Ready");
    /**
     * Volatile because the UI thread reads it in start() and cancel() and the worker clears it in
     * run(). A null value means no conversion is running.
     */
    private volatile Thread threadSearch = null;
    /**
     * Set on the UI thread by cancel() and read by the worker in its loops; volatile so the worker
     * sees the change.
     */
    private volatile boolean cancel = false;
    /**
     * Rough number of characters that fit across the settings panel, used to shorten long paths in
     * the status label. It is recomputed in execute(), so the default of 40 applies only before
     * the first run.
     */
    private int nbOfChars = 40;
    /**
     * Filled once in the constructor and shown by the Help button.
     */
    private StringBuffer helpText = new StringBuffer();
    private JCap jcap = null;
    
    
    public ConvertFolderInfoPanel(JCap _jcap) {
        super(_jcap, true);
        this.jcap = _jcap;
        helpText.append("Folder info files are textual descriptions of folders. ")
            .append(System.getProperty("line.separator"))
            .append("Older versions of JCapPM v3.0 saved folder info in \"_folderInfo.txt\" in the current folder. ")
            .append(System.getProperty("line.separator"))
            .append("However, since JCapPM v3.0, folder info are saved in files having the same name as the current folder (plus an extension) in the parent folder. ")
            .append(System.getProperty("line.separator"))
            .append(System.getProperty("line.separator"))
            .append("If you want to reuse the old folder info files with the actual version of JCapPM, you should convert them. ")
            .append("Moreover, if you use JAlbum skin PositionMap v4.0 (and newer), you should convert them too.")
            .append(System.getProperty("line.separator"))
            .append(System.getProperty("line.separator"));
        
        labelProgress.setBorder(BorderFactory.createTitledBorder("Status"));
        
        configPanel.setLayout(new RiverLayout());
        configPanel.setBorder(BorderFactory.createTitledBorder("Conversion settings"));
        configPanel.add("left", this.chkBackup);
        configPanel.add("br", this.chkRecursive);
        configPanel.add("br", this.chkOverwrite);
        configPanel.add("br", this.chkDelete);
        
        btnHelp.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    new MessageDialog(jcap, helpText, new Dimension(350,250));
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
        
        // Initial states come from the same property keys that execute() writes, so the options
        // chosen in the last run come back.
        chkBackup.setSelected(Util.isPropValue("CnvFIBackup", "1", true));
        chkRecursive.setSelected(Util.isPropValue("CnvFIRecursive", "1", true));
        chkOverwrite.setSelected(Util.isPropValue("CnvFIOverwrite", "1", true));
        chkDelete.setSelected(Util.isPropValue("CnvFIDelete", "1", true));
        
        // register for closing on escape key press
        WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
        
        getContentPane().setLayout(new BorderLayout());

        setTitle("Folder info file conversion");
        getContentPane().add(configPanel, BorderLayout.NORTH);
        getContentPane().add(labelProgress, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        validate();
        setResizable(false);
        // Closing the window goes through cancel(), so a running conversion is told to stop
        // instead of going straight to closeWindow().
        addWindowListener( 
            new WindowListener() {
                public void windowActivated(WindowEvent e) {}
                public void windowClosed(WindowEvent e) {}
                public void windowDeactivated(WindowEvent e) {}
                public void windowDeiconified(WindowEvent e) {}
                public void windowIconified(WindowEvent e) {}
                public void windowOpened(WindowEvent e) {}
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            }
        );
    }
    
    
    public void execute() {
        found = 0;
        copied = 0;
        overwritten = 0;
        deleted = 0;
        backup = "none";
        
        Dimension dim = configPanel.getSize();
        // For example, a 400-pixel-wide panel where "A" is 8 pixels wide gives 400 / 8 = 50
        // characters.
        nbOfChars = (int)dim.getWidth() / configPanel.getFontMetrics(configPanel.getFont()).stringWidth("A");
        
        // The options are written to the properties and read back from there below, so the run
        // uses what was saved rather than querying the checkboxes again.
        JCap.prop.setProperty("CnvFIBackup", Util.getSelected(chkBackup) + "");
        JCap.prop.setProperty("CnvFIRecursive", Util.getSelected(chkRecursive) + "");
        JCap.prop.setProperty("CnvFIOverwrite", Util.getSelected(chkOverwrite) + "");
        JCap.prop.setProperty("CnvFIDelete", Util.getSelected(chkDelete) + "");
        
        // A conversion needs a current entry: the image array must exist and imageIndex must be
        // below its length.
        if (JCap.images != null && JCap.images.length > JCap.imageIndex) {
            File f = JCap.images[JCap.imageIndex];
            // If the current entry is a file, its folder becomes the root of the search.
            if (!f.isDirectory()) {
                f = f.getParentFile();
            }
            File[] files = getFolderInfoFiles(f, Util.isPropValue("CnvFIRecursive", "1", false));
            if (Util.isPropValue("CnvFIBackup", "1", false)) {
                // The zip is written into the root folder. A return of 0 from Zipper.zip sets the
                // path back to "none", so the result reports no backup.
                backup = f.getAbsolutePath() + File.separator + "folderInfo.zip";
                if (Zipper.zip(files, backup, true) == 0) {
                    backup = "none";
                }
            }
            copyFolderInfoFiles(files, Util.isPropValue("CnvFIOverwrite", "1", false), 
                Util.isPropValue("CnvFIDelete", "1", false));
        } else {
            JOptionPane.showMessageDialog(this, "Can't execute conversion because the current path is invalid.", 
                "Conversion error", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Handles the file copy process.
     * @param filesToCopy the files to copy
     * @param overwrite true if existing files should be overwritten
     * @param delete true if the old file should be deleted after copying
     */
    private void copyFolderInfoFiles(File[] filesToCopy, boolean overwrite, boolean delete) {
        // With no files found, found stays 0, so run() shows only this message and no result box.
        if (filesToCopy != null && filesToCopy.length > 0) {
            found = filesToCopy.length;
            int actFile = 0;
            // The flag is checked before each file, so on stop the files already handled stay
            // converted and the rest are left alone.
            while (!cancel && actFile < filesToCopy.length) {
                File newFile = filesToCopy[actFile].getParentFile();
                if (newFile != null) {
                    // For example, /photos/trip/_folderInfo.txt gives the target
                    // /photos/trip_description.txt, in the parent of the folder it describes.
                    newFile = new File(newFile.getParentFile(), newFile.getName() + "_description.txt");
                    if (newFile.exists()) {
                        // there's already a file in the parent folder 
                        if (overwrite) {
                            if (delete) {
                                // The old file is deleted only after its copy succeeds, so a
                                // failed copy leaves it in place.
                                if (Util.copyFile(filesToCopy[actFile], newFile)) {
                                    copied++;
                                    overwritten++;
                                    if (Util.deleteFileSilently(filesToCopy[actFile])) {
                                        deleted++;
                                    }
                                }
                            } else {
                                // simply copy the old file
                                if (Util.copyFile(filesToCopy[actFile], newFile)) {
                                    copied++;
                                    overwritten++;
                                }
                            }
                        } else {
                            // don't overwrite and don't delete
                        }
                    } else {
                        // there's no file in the parent folder yet
                        if (delete) {
                            // With no target yet, a rename moves the file in one step and counts
                            // it as both copied and deleted, but not as overwritten.
                            if (filesToCopy[actFile].renameTo(newFile)) {
                                copied++;
                                deleted++;
                            }
                        } else {
                            // simply copy the old file
                            if (Util.copyFile(filesToCopy[actFile], newFile)) {
                                copied++;
                            }
                        }
                    }
                }
                actFile++;
            }
        } else {
            JOptionPane.showMessageDialog(this, "No files to convert found.", "Conversion result", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    
    /**
     * Returns all folder info files of one path (recursively if wanted) as array.
     * @param folder the path as file.
     * @param recursive true if subfolders should be processed too.
     * @return the folder info files as array.
     */
    private File[] getFolderInfoFiles(File folder, boolean recursive) {
        File[] files = null;
        
        // Returns null when stopped, when folder is null or when folder is not a directory;
        // listFiles can also yield null.
        if (!cancel && folder != null && folder.isDirectory()) {
            String label = folder.getAbsolutePath();
            if (label.length() > nbOfChars) {
                // For example, with nbOfChars 41 a longer path shows its first 20 characters, "
                // [...] ", then its last 21 characters.
                label = label.substring(0, nbOfChars / 2) + " [...] " + label.substring(label.length() - (nbOfChars - nbOfChars / 2));
            }
            // The label changes for each folder visited, which is the progress shown during the
            // search.
            labelProgress.setText(label);
            
            files = folder.listFiles(
                new FileFilter() {
                    public boolean accept(File f) {
                        // Only files named exactly "_folderInfo.txt" match; the comparison is
                        // case-sensitive.
                        if (f != null && !f.isDirectory() && f.getName().equals("_folderInfo.txt")) {
                            return true;
                        }
                        return false;
                    }
                }
            );
            
            if (recursive) {
                File[] folders = folder.listFiles(
                    new FileFilter() {
                        public boolean accept(File f) {
                            if (f != null && f.isDirectory()) {
                                return true;
                            }
                            return false;
                        }
                    }
                );
                if (folders != null) {
                    for (int i = 0; i < folders.length; i++) {
                        // Files from each subfolder are appended after the files of the current
                        // folder, depth-first in listFiles order.
                        files = Util.addFileArray(files, getFolderInfoFiles(folders[i], recursive));
                    }
                    return files;
                }
            }
        }
        
        return files;
    }
    
    
    /**
     * Shows the result of the conversion in a message box.
     */
    private void showResult() {
        // The wording depends on whether the cancel flag was still set when execute() returned.
        String ended = (this.cancel) ? "interrupted" : "completed";
        StringBuffer text = new StringBuffer();
        text.append("Conversion " + ended)
            .append(System.getProperty("line.separator"))
            .append("Results:")
            .append(System.getProperty("line.separator"))
            .append("Backup: " + this.backup)
            .append(System.getProperty("line.separator"))
            .append("Files found: " + found)
            .append(System.getProperty("line.separator"))
            .append("Files copied: " + copied)
            .append(System.getProperty("line.separator"))
            .append("Files overwritten: " + overwritten)
            .append(System.getProperty("line.separator"))
            .append("Files deleted: " + deleted);
        JOptionPane.showMessageDialog(this, text.toString(), "Conversion result", JOptionPane.INFORMATION_MESSAGE);
    }
    

    public void start() {
        // While a worker exists, further clicks on Execute are ignored.
        if (threadSearch == null) {
            threadSearch = new Thread(this);
            threadSearch.start();
        }
    }
    
    public void run() {
        // Work is only done when the thread was started through start(), which sets threadSearch.
        if (threadSearch != null) {
            // While the label reads "Stop", the button's cancel() call only signals the worker
            // rather than closing the dialog.
            btnCancel.setText("Stop");
            // Resets the flag so that an earlier stop does not end this run at once.
            this.cancel = false;
            
            this.execute();
            
            btnCancel.setText("Close");
            labelProgress.setText("Done");
            // The field is cleared before the result box appears, so from then on cancel() closes
            // the dialog.
            threadSearch = null;
            
            // No result box is shown when nothing was found or the path was invalid, because those
            // cases already showed their own message.
            if (found > 0) {
                this.showResult();
            }
        }
    }
    
    private void cancel() {
        // Copies the volatile field once, so the null check and isAlive() test the same thread
        // even if run() clears the field in between.
        Thread worker = threadSearch;
        if (worker != null && worker.isAlive()) {
            cancel = true;
        } else {
            closeWindow();
        }
    }
    
    /**
     * Closes the window.
     */
    public void closeWindow() {
        // The bounds are stored under keys of their own before dispose(), separate from the About
        // dialog's keys.
        Util.saveWindowPosition("CnvFolderInfosX", "CnvFolderInfosY", this.getBounds());
        dispose();
    }
    
}
