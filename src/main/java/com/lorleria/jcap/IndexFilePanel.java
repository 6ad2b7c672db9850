/*
 * A modal dialog that creates, overwrites or deletes "index.properties" files in the folder of the
 * current image and, optionally, in all its subfolders. Folders can be filtered by whether a map
 * file or an "index.properties" already exists. The constructor builds the GUI and restores the
 * last-used settings from jcap.prop. Execute calls start(), which runs run() on a background
 * thread; run() calls execute(), which saves the settings back into jcap.prop, builds the property
 * template once when creating, and then walks the folders with workOnFolders(). The walk and
 * showResult() share the counters and the volatile cancel flag, which cancel() sets from the
 * Close/Stop button or from closing the window.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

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
import javax.swing.JTextField;

/** This class is used as the dialog which allows to set some specific
  * values per folders which can be especially read out by the
  * 'position map' skin.
  * And on the other hand it can even be used with another skin.
  */
public class IndexFilePanel extends JDialog implements Closable, Runnable {

  /**
   * The two titled sub-panels and the status label are stacked in mainPanel; buttonPanel goes to
   * the south of the content pane.
   */
  private JPanel mainPanel = new JPanel();
  private JPanel confProcessPanel = new JPanel();
  private JPanel confContentPanel = new JPanel();
  private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

  private JCheckBox chkRecursive = new JCheckBox("Search in subfolders (recursive)");
  /**
   * The selected index, not the label, is persisted under "IndPropMap" and turned back into a
   * label by getSearchCriteria().
   */
  private static final String[] SEARCH_CRITERIA = { "no restriction", "with map", "without map", "with index.properties", "without index.properties" }; // MUST be in same order as in workOnFolders() !!
  private JComboBox searchCriteria = new JComboBox(SEARCH_CRITERIA);
  /**
   * The group makes the three actions exclusive; radioNothing is added last but is still a full
   * member.
   */
  private ButtonGroup radioCreateDel = new ButtonGroup();
  private JRadioButton radioDelete = new JRadioButton("Delete");
  private JRadioButton radioCreate = new JRadioButton("Create");
  private JRadioButton radioNothing = new JRadioButton("Don't touch");
  private JCheckBox chkOverwrite = new JCheckBox("Overwrite existing files");

  // User friendly names shown in the GUI:
  private static final String[] INDEX_TEMPLATE_LABELS = { "standard", "dynamic map", "google maps", "no map" };
  // Acutal file templates used by Jalbum:
  private static final String[] INDEX_TEMPLATE_FILENAMES = { "indexWithMap.inc", "indexWithDynaMap.inc", "indexWithGoogleMap.inc", "indexNoMap.inc" };
  /**
   * INDEX_TEMPLATE_LABELS and INDEX_TEMPLATE_FILENAMES are parallel by index: the label is stored
   * in jcap.prop and the matching filename is written to the file.
   */
  private JComboBox indexTemplate = new JComboBox(INDEX_TEMPLATE_LABELS);
  /**
   * These fields take free text; createPropFile() parses them and writes the normalized numbers
   * back.
   */
  private JTextField textRows = new JTextField(3);
  private JTextField textCols = new JTextField(3);
  private JTextField textFolderInfoWidth = new JTextField(3);
  private JTextField textFolderInfoHeight = new JTextField(3);
  private JCheckBox chkInclSubfolders = new JCheckBox("Apply for all subfolders (recursive)");
  private JButton btnHelp = new JButton("Help");
  private JButton btnSave = new JButton("Execute");
  private JButton btnCancel = new JButton("Close");
  /**
   * These counters are reset by execute(), incremented by workOnFolders() on the worker thread,
   * and read by run() and showResult() after the walk.
   */
  int found = 0;
  int created = 0;
  int overwritten = 0;
  int deleted = 0;
  /**
   * This snapshot of the combo box index is taken once per run, so each folder test in
   * workOnFolders() uses the same value.
   */
  int searchCriteriaIndex = 0;
  private JLabel labelProgress = new JLabel("Ready");
  /**
   * The field is non-null from start() until run() finishes, so start() will not launch a second
   * worker while one is running.
   */
  private volatile Thread threadSearch = null;
  /**
   * The flag is volatile because the event thread sets it in cancel() and the worker reads it at
   * every folder in workOnFolders().
   */
  private volatile boolean cancel = false;
  /**
   * The maximum length of the path shown in the status label; execute() recomputes it from the
   * panel width.
   */
  private int nbOfChars = 40;
  /**
   * The field stays null until createPropFile() builds it; savePropFile() relies on that having
   * happened, which holds because both run only in Create mode.
   */
  private Properties indexProps = null;
  private StringBuffer helpText = new StringBuffer();
  private static final int DEFAULT_ROWS = 4;
  private static final int DEFAULT_COLS = 5;
  private JCap jcap = null;


  public IndexFilePanel(JCap _jcap) {
    super(_jcap, true); //javax.swing.JDialog(java.awt.Frame owner, boolean modal)
    jcap = _jcap;

    // Text inside of the help dialog:
    helpText
      .append("In this dialog you can configure \"index.properties\" files which may be used by"
              + " the JAlbum skin PositionMap. Folders having \"index.properties\" file inside may"
              + " redefine some layout properties for index pages you've set in the JAlbum user interface.")
      .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
      .append("For instance, you may have some folders where you don't want to show a map. Furthermore,"
              + " instead of showing the map you want to put more thumbnails on index page than you've"
              + " defined in the JAlbum user interface (rows/columns).")
      .append(System.getProperty("line.separator"))
      .append("In this case just put in such folders \"index.properties\" file(s) which you can create easily with this tool."
              + " JAlbum/PositionMap will then build index pages without map, having as many as rows and"
              + " columns defined in \"index.properties\" of the current folder.")
      .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
      .append("Since PositionMap v5.0 four different templates are supported: ")
      .append(System.getProperty("line.separator"))
      .append("1) " + INDEX_TEMPLATE_LABELS[0] + " = index page shows a map all the time")
      .append(System.getProperty("line.separator"))
      .append("2) " + INDEX_TEMPLATE_LABELS[1] + " = the user can switch the map (on/off) and the map also pops up when cursor hovers over a thumb")
      .append(System.getProperty("line.separator"))
      .append("3) " + INDEX_TEMPLATE_LABELS[2] + " = instead of a static map like 1) and 2) this template shows an interactive map by using google maps (http://maps.google.com). You'll have to own a valid google maps key and the HTML album needs access to the internet (thus, it's not suitable for offline presentations).")
      .append(System.getProperty("line.separator"))
      .append("4) " + INDEX_TEMPLATE_LABELS[3] + " = index page doesn't show a map")
      .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
      .append("Since JCapPM v3.8 & PositionMap v4.11 you may also set a specific size for the folder info box. The unit of measurement is pixel.")
      .append("These settings will overwrite settings you made in JAlbum/PositionMap. Let it empty if you don't want to redefine it.")
      .append(System.getProperty("line.separator"));

    labelProgress.setBorder(BorderFactory.createTitledBorder("Status"));

    JLabel searchLabel = new JLabel("restrict search to folders");
    chkRecursive.setToolTipText("unselect it if you want only search the current folder");
    searchLabel.setToolTipText("you may restrict the search to folders having (no) map inside");
    searchCriteria.setToolTipText("you may restrict the search to folders having (no) map or index.properties inside");
    chkInclSubfolders.setToolTipText("if unselected, you need to put \"index.properties\" in each folder, else only in a parent folder");

    // These action commands match the "IndPropCreate" values tested below and in workOnFolders():
    // "0" don't touch, "1" create, "2" delete.
    radioNothing.setActionCommand("0");
    radioCreate.setActionCommand("1");
    radioDelete.setActionCommand("2");
    radioCreateDel.add(radioCreate);
    radioCreateDel.add(radioDelete);
    radioCreateDel.add(radioNothing);

    confProcessPanel.setLayout(new RiverLayout());
    confProcessPanel.setBorder(BorderFactory.createTitledBorder("Configure process"));
    confProcessPanel.add("left", chkRecursive);
    confProcessPanel.add("br", searchLabel);
    confProcessPanel.add(searchCriteria);
    confProcessPanel.add("br", Box.createVerticalStrut(5));
    confProcessPanel.add("br", new JLabel("What to do with \"index.properties\" :"));
    confProcessPanel.add("br", radioCreate);
    confProcessPanel.add(radioDelete);
    confProcessPanel.add(radioNothing);
    confProcessPanel.add("br", Box.createRigidArea(new Dimension(5, 5)));
    confProcessPanel.add(chkOverwrite);

    confContentPanel.setLayout(new RiverLayout());
    confContentPanel.setBorder(BorderFactory.createTitledBorder("Configure content of \"index.properties\""));
    confContentPanel.add("br", new JLabel("Template "));
    confContentPanel.add("tab", indexTemplate);
    confContentPanel.add("br", new JLabel("Columns x Rows "));
    confContentPanel.add("tab", textCols);
    confContentPanel.add(textRows);
    confContentPanel.add("br", new JLabel("Folder info Width x Height"));
    confContentPanel.add("tab", textFolderInfoWidth);
    confContentPanel.add(textFolderInfoHeight);
    confContentPanel.add("br", chkInclSubfolders);

    mainPanel.setLayout(new RiverLayout());
    mainPanel.add("left hfill", confProcessPanel);
    mainPanel.add("br hfill", confContentPanel);
    mainPanel.add("br hfill", Box.createRigidArea(new Dimension(1,1)));
    mainPanel.add("br hfill", labelProgress);

    // Help shows helpText in a separate MessageDialog sized 400x350.
    btnHelp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        new MessageDialog(jcap, helpText, new Dimension(400, 350));
      }
    });
    buttonPanel.add(btnHelp);
    // Execute never does the work on the event thread; start() hands it to a background thread so
    // the Stop button and the status label stay responsive.
    btnSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        start();
      }
    });
    buttonPanel.add(btnSave);
    // The same button reads "Stop" during a run; cancel() decides whether to stop the run or close
    // the dialog.
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancel();
      }
    });
    buttonPanel.add(btnCancel);

    // Restores the previous settings; missing or unknown stored values fall back to the first
    // entry of each list.
    searchCriteria.setSelectedItem(getSearchCriteria(jcap.prop.getProperty("IndPropMap")));
    // When neither the "0" check nor the "1" check matches, Delete is selected.
    if (Util.isPropValue("IndPropCreate", "0", true)) radioNothing.setSelected(true);
    else if (Util.isPropValue("IndPropCreate", "1", true)) radioCreate.setSelected(true);
    else radioDelete.setSelected(true);
    chkOverwrite.setSelected(Util.isPropValue("IndPropOverwrite", "1", false));
    chkRecursive.setSelected(Util.isPropValue("IndPropRecursive", "1", false));
    textRows.setText(jcap.prop.getProperty("IndPropRows"));
    textCols.setText(jcap.prop.getProperty("IndPropCols"));
    textFolderInfoWidth.setText(jcap.prop.getProperty("IndPropFiWidth"));
    textFolderInfoHeight.setText(jcap.prop.getProperty("IndPropFiHeight"));
    // getTemplateLabel() checks the stored label, so the combo box never gets a value outside
    // INDEX_TEMPLATE_LABELS.
    indexTemplate.setSelectedItem(getTemplateLabel(jcap.prop.getProperty("IndPropTemplate")));
    chkInclSubfolders.setSelected(Util.isPropValue("IndPropInclSubfolders", "1", false));
    // The overwrite option only matters when creating, so it is enabled only with Create; the
    // radio listeners below keep this in sync.
    chkOverwrite.setEnabled(radioCreate.isSelected());

    // PUT EVERYTHING TOGETHER:
    this.getContentPane().setLayout(new BorderLayout());
    this.setTitle(" \"index.properties\"");
    this.getContentPane().add(mainPanel, BorderLayout.NORTH);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    validate();

    this.setResizable(false);

    // All three listeners check radioCreate because choosing Delete or Don't touch deselects
    // Create in the ButtonGroup.
    radioCreate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chkOverwrite.setEnabled(radioCreate.isSelected());
      }
    });
    radioDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chkOverwrite.setEnabled(radioCreate.isSelected());
      }
    });
    radioNothing.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chkOverwrite.setEnabled(radioCreate.isSelected());
      }
    });

    // Closing the window goes through cancel(), so closing during a run only requests a stop and
    // leaves the dialog open.
    this.addWindowListener(new WindowListener() {
      public void windowClosing(WindowEvent e) {
        cancel();
      }
      public void windowClosed(WindowEvent e) {;}
      public void windowOpened(WindowEvent e) {;}
      public void windowIconified(WindowEvent e) {;}
      public void windowDeiconified(WindowEvent e) {;}
      public void windowActivated(WindowEvent e) {;}
      public void windowDeactivated(WindowEvent e) {;}
    });
    WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
  }


  /** Performs the process starting at the current folder. */
  public void execute() {
    // Resetting the counters makes each run report only its own results.
    found = 0;
    created = 0;
    overwritten = 0;
    deleted = 0;
    searchCriteriaIndex = searchCriteria.getSelectedIndex();
    // Get number of characters for label which inform about currently parsed folder:
    Dimension dim = mainPanel.getSize();
    // The number of characters is the panel width divided by the width of "A". For example, a
    // 400-pixel panel with an 8-pixel "A" gives 50 characters.
    nbOfChars = (int)dim.getWidth() / mainPanel.getFontMetrics(mainPanel.getFont()).stringWidth("A");
    // Save settings into jcap properties (read back e.g. via Util.isPropValue()):
    jcap.prop.setProperty("IndPropMap", "" + searchCriteriaIndex);
    jcap.prop.setProperty("IndPropCreate", "" + Util.getSelectedButton(radioCreateDel));
    jcap.prop.setProperty("IndPropOverwrite", "" + Util.getSelected(chkOverwrite));
    jcap.prop.setProperty("IndPropRecursive", "" + Util.getSelected(chkRecursive));
    jcap.prop.setProperty("IndPropTemplate", "" + indexTemplate.getSelectedItem());
    jcap.prop.setProperty("IndPropRows", textRows.getText());
    jcap.prop.setProperty("IndPropCols", textCols.getText());
    jcap.prop.setProperty("IndPropFiWidth", textFolderInfoWidth.getText());
    jcap.prop.setProperty("IndPropFiHeight", textFolderInfoHeight.getText());
    jcap.prop.setProperty("IndPropInclSubfolders", "" + Util.getSelected(chkInclSubfolders));
    // Get current folder:
    if (jcap.images != null && jcap.images.length > jcap.imageIndex) {
      File f = jcap.images[jcap.imageIndex];
      // When the current entry is an image file, its parent folder becomes the starting point.
      if (!f.isDirectory()) f = f.getParentFile();
      // The template is built once before the walk and the same Properties object is written to
      // every matching folder.
      if (Util.isPropValue("IndPropCreate", "1", false)) {
        createPropFile();
      }
      // Recursive call starts from here !
      workOnFolders(f, Util.isPropValue("IndPropRecursive", "1", false));
    }
    else JOptionPane.showMessageDialog(this, "Can't start because the current path is invalid.", "Execute error", JOptionPane.WARNING_MESSAGE);
  }


  /** Create the template of the index.properties file with the values set in jcap.prop. */
  private void createPropFile() {
    // A fresh Properties object each run, so no key from an earlier run stays behind, such as a
    // folder info width that has since been cleared.
    indexProps = new Properties();
    // IndPropRows/Cols:
    int rows, cols, width, height;
    // The default applies only when the key is absent. Because execute() always stores the field
    // text, an empty field gives "", which throws and so falls back to 4. Math.abs turns "-3" into
    // 3.
    try { rows = Math.abs(Integer.parseInt(jcap.prop.getProperty("IndPropRows", ""+DEFAULT_ROWS))); }
    catch (NumberFormatException e) { rows = DEFAULT_ROWS; }
    try { cols = Math.abs(Integer.parseInt(jcap.prop.getProperty("IndPropCols", ""+DEFAULT_COLS))); }
    catch (NumberFormatException e) { cols = DEFAULT_COLS; }
    // -1 means "not set": an empty or non-numeric field gives -1, and the key is then left out of
    // the file.
    try { width = Integer.parseInt(jcap.prop.getProperty("IndPropFiWidth", "-1")); }
    catch (NumberFormatException e) { width = -1; }
    try { height = Integer.parseInt(jcap.prop.getProperty("IndPropFiHeight", "-1")); }
    catch (NumberFormatException e) { height = -1; }
    // Writing the normalized values back shows the user what was actually written; for example,
    // "-3" is shown as "3".
    textRows.setText(""+rows);
    textCols.setText(""+cols);
    // The stored label is mapped to its .inc filename; an unknown label ends up as the first
    // filename.
    indexProps.setProperty("indexTemplateFile", getIndexTemplateFileName(getTemplateLabel(jcap.prop.getProperty("IndPropTemplate"))));
    indexProps.setProperty("rows", ""+rows);
    indexProps.setProperty("cols", ""+cols);
    // Written as the string "true" or "false".
    indexProps.setProperty("inclusiveSubfolders", "" + Util.isPropValue("IndPropInclSubfolders", "1", false));
    // A width or height is written only when it is non-negative; otherwise the field is cleared to
    // show the box size is not redefined.
    if (width >= 0) indexProps.setProperty("folderInfoBoxWidth", ""+width);
    else textFolderInfoWidth.setText("");
    if (height >= 0) indexProps.setProperty("folderInfoBoxHeight", ""+height);
    else textFolderInfoHeight.setText("");
  }


  /**
   * Finds the label's index and returns the filename at the same index. The loop is bounded by
   * both array lengths, and a null or unknown label gives the first filename.
   */
  private String getIndexTemplateFileName(String value) {
    for (int i = 0; value != null && i < INDEX_TEMPLATE_LABELS.length && i < INDEX_TEMPLATE_FILENAMES.length; i++) {
      if (value.equals(INDEX_TEMPLATE_LABELS[i])) return INDEX_TEMPLATE_FILENAMES[i];
    }
    return INDEX_TEMPLATE_FILENAMES[0];
  }


  /**
   * Returns the value itself when it is a known label, otherwise "standard". It is used to clean
   * values read from jcap.prop.
   */
  private String getTemplateLabel(String value) {
    for (int i = 0; value != null && i < INDEX_TEMPLATE_LABELS.length; i++) {
      if (value.equals(INDEX_TEMPLATE_LABELS[i])) return value;
    }
    return INDEX_TEMPLATE_LABELS[0];
  }


  /**
   * The value is a decimal index string. For example, "2" gives "without map", while null, "7" or
   * "02" give "no restriction".
   */
  private String getSearchCriteria(String value) {
    for (int i = 0; value != null && i < SEARCH_CRITERIA.length; i++) {
      if (value.equals(""+i)) return SEARCH_CRITERIA[i];
    }
    return SEARCH_CRITERIA[0];
  }


  /** Write index.properties to file.
    * @return true if saved, otherwise false in case of an exception.
    * @see createPropFile()
    */
  private boolean savePropFile(File toSave) {
    // try-with-resources closes the stream even when store() fails. Properties.store writes the
    // comment line and a timestamp line before the entries.
    try (FileOutputStream out = new FileOutputStream(toSave)) {
      indexProps.store(out, "PositionMap settings for individual index pages");
    }
    catch (FileNotFoundException e) {
      // Any failure to open or write yields false, so the caller counts only files that were
      // really saved.
      return false;
    }
    catch (IOException e) {
      return false;
    }
    return true;
  }


  /** Performs the process recursively from the current directory in a background thread,
    * so that
    * a) the cancel button works AND
    * b) the GUI remains acitve/useable (update progress label)
    */
  private void workOnFolders(File folder, boolean recursive) {
    // The cancel flag is checked on entry to each folder, so a stop takes effect before the next
    // folder, not part-way through the current one. Null or non-directory arguments are ignored.
    if (!cancel && folder != null && folder.isDirectory()) {
      String label = folder.getAbsolutePath();
      // The path keeps its first and last halves. For example, with nbOfChars 40 and a
      // 60-character path, it becomes the first 20 characters, " [...] ", and the last 20
      // characters.
      if (label.length() > nbOfChars) {
        label = label.substring(0, nbOfChars/2)+" [...] "+label.substring(label.length()-(nbOfChars-nbOfChars/2));
      }
      labelProgress.setText(label);
      File map = new File(folder, Util.getMapFileName());
      File indProp = new File(folder, "index.properties");
      boolean mapExists = (map != null && map.exists());
      boolean indPropExists = (indProp != null && indProp.exists());
      // Index 0 accepts every folder; 1 and 2 test the map file; 3 and 4 test "index.properties".
      // Each accepted folder is counted in found, even in Don't touch mode.
      if (searchCriteriaIndex == 0
          || (searchCriteriaIndex == 1 && mapExists)
          || (searchCriteriaIndex == 2 && !mapExists)
          || (searchCriteriaIndex == 3 && indPropExists)
          || (searchCriteriaIndex == 4 && !indPropExists)) {
        found++;
        if (Util.isPropValue("IndPropCreate", "1", false)) {
          // Create new "index.properties":
          if (indProp != null && indProp.exists()) {
            // An existing file is replaced only when overwrite is enabled, and a replacement
            // counts as both created and overwritten.
            if (Util.isPropValue("IndPropOverwrite", "1", false)) {
              if (savePropFile(indProp)) {
                created++;
                overwritten++;
              }
            }
          }
          else {
              // A folder with no file yet always gets one in Create mode, whatever the overwrite
              // setting.
              if (savePropFile(indProp)) {
                created++;
              }
          }
        }
        else if (Util.isPropValue("IndPropCreate", "2", false)) {
          // Delete "index.properties":
          if (indProp != null && indProp.exists() && Util.deleteFileSilently(indProp)) {
            // Only successful deletions are counted; a file that cannot be removed is skipped
            // without a message.
            deleted++;
          }
        }

      }
      if (recursive) {
        // The filter keeps only subdirectories. listFiles returns null when the folder cannot be
        // read, and the next line checks for that.
        File[] subfolders = folder.listFiles(new FileFilter() {
          public boolean accept(File f) {
            if (f != null && f.isDirectory()) return true;
            else return false;
          }
        });
        if (subfolders != null) {
          for (int i = 0; i < subfolders.length; i++) {
            // Depth-first: each subfolder's whole tree is finished before its next sibling, so the
            // recursion is as deep as the folder tree.
            workOnFolders(subfolders[i], recursive);
          }
        }
      }
    }
  }


  private void showResult() {
    // cancel is still true after a stopped walk, because run() resets it only at the start of the
    // next run, so the result reads "interrupted".
    String ended = cancel?"interrupted":"completed";
    StringBuffer text = new StringBuffer();
    text.append("Process "+ended).append(System.getProperty("line.separator"))
        .append("Results:").append(System.getProperty("line.separator"))
        .append("Folders found: "+found).append(System.getProperty("line.separator"))
        .append("Files created: "+created).append(System.getProperty("line.separator"))
        .append("Files overwritten: "+overwritten).append(System.getProperty("line.separator"))
        .append("Files deleted: "+deleted);
    JOptionPane.showMessageDialog(this, text.toString(), "Result", JOptionPane.INFORMATION_MESSAGE);
  }


  public void start() {
    if ( threadSearch == null ) {
      threadSearch = new Thread( this );
      threadSearch.start();
    }
  }


  public void run() {
    // run() does nothing unless started through start(), which sets threadSearch first.
    if ( threadSearch != null ) {
      btnCancel.setText("Stop");
      // Clearing the flag first stops a stop request from an earlier run from aborting this one at
      // once.
      cancel = false;
      execute();
      btnCancel.setText("Close");
      labelProgress.setText("Done");
      // Clearing threadSearch before the result dialog lets cancel() close the window and start()
      // accept a new run.
      threadSearch = null;
      if (found > 0) showResult();
      else JOptionPane.showMessageDialog(this, "No folders found, nothing done.", "Result", JOptionPane.INFORMATION_MESSAGE);
    }
  }


  /**
   * While a search runs, a press only requests a stop and the button reads "Stop". The
   * dialog closes only when nothing is running.
   */
  private void cancel() {
    // The volatile field is read once into a local, so the null check and isAlive() test the same
    // thread even if run() clears the field in between.
    Thread worker = threadSearch;
    if (worker != null && worker.isAlive()) {
      cancel = true;
    }
    else closeWindow();
  }


  public void closeWindow() {
    // The dialog bounds are stored under "IndPropX"/"IndPropY" before dispose() releases the
    // window.
    Util.saveWindowPosition("IndPropX", "IndPropY", this.getBounds());
    dispose();
  }

}
