/*
 * Shows a fixed-size window where the user picks, for each of five kinds of photo data, whether it
 * must exist, must be absent, or both, plus two options for how this window opens and closes. The
 * constructor restores every checkbox from the shared JCap.prop properties under PosMap* keys and
 * then builds the layout. Save writes the same twelve keys back, may hide the window, and asks the
 * main JCap window and its position map to refresh. The frame is only hidden, never disposed, so
 * the same instance and its checkbox state can be shown again.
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FilterPanel extends JFrame implements Closable
{ private JPanel     panelMain  = new JPanel(new BorderLayout());
  private JPanel     chkPanel   = new JPanel();
  private JLabel     colLabel1  = new JLabel("exists");
  private JLabel     colLabel2  = new JLabel("absent");
  /**
   * Row 1 of the criteria grid; each numbered pair chkExistsN and chkAbsentN shares a row with
   * lineLabelN and is stored under PosMapExistsN and PosMapAbsentN.
   */
  private JCheckBox  chkExists1 = new JCheckBox();
  private JCheckBox  chkAbsent1 = new JCheckBox();
  private JLabel     lineLabel1 = new JLabel("in album (in file albumfiles.txt)");
  private JCheckBox  chkExists2 = new JCheckBox();
  private JCheckBox  chkAbsent2 = new JCheckBox();
  private JLabel     lineLabel2 = new JLabel("position (file _mapInfo.txt)");
  private JCheckBox  chkExists3 = new JCheckBox();
  private JCheckBox  chkAbsent3 = new JCheckBox();
  private JLabel     lineLabel3 = new JLabel("caption (file .txt)");
  private JCheckBox  chkExists4 = new JCheckBox();
  private JCheckBox  chkAbsent4 = new JCheckBox();
  private JLabel     lineLabel4 = new JLabel("key words (file _keywords.txt)");
  private JCheckBox  chkExists5 = new JCheckBox();
  private JCheckBox  chkAbsent5 = new JCheckBox();
  private JLabel     lineLabel5 = new JLabel("description (file _description.txt)");
  /**
   * Option stored under PosMapShowFilter; this class only restores and saves it and never acts on
   * it itself.
   */
  private JCheckBox  chkShowFilter  = new JCheckBox("show filter window when pressing filter button");
  /**
   * Option stored under PosMapCloseFilter; saveFilter reads it back straight after storing it to
   * decide whether to hide this window.
   */
  private JCheckBox  chkCloseFilter = new JCheckBox("close filter window after save");
  private JPanel     closePanel = new JPanel();
  private JPanel     buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
  /**
   * Built once in the constructor and handed to MessageDialog each time Help is pressed.
   */
  private StringBuffer helpText  = new StringBuffer();
  /**
   * Main window, used after a save to show the first image again and to reach its position map.
   */
  public JCap jcap = null;

  public FilterPanel(JCap jcap)
  { this.jcap = jcap;
    getContentPane().setLayout(new BorderLayout());
    this.setTitle("Filter");
    this.setIconImage(new ImageIcon(this.getClass().getResource("/images/icon.gif")).getImage());
    // Restores each checkbox from its property key; the ten criteria checkboxes default to
    // unchecked and the two window options default to checked.
    Util.setSelected(chkExists1,"PosMapExists1",false);
    Util.setSelected(chkAbsent1,"PosMapAbsent1",false);
    Util.setSelected(chkExists2,"PosMapExists2",false);
    Util.setSelected(chkAbsent2,"PosMapAbsent2",false);
    Util.setSelected(chkExists3,"PosMapExists3",false);
    Util.setSelected(chkAbsent3,"PosMapAbsent3",false);
    Util.setSelected(chkExists4,"PosMapExists4",false);
    Util.setSelected(chkAbsent4,"PosMapAbsent4",false);
    Util.setSelected(chkExists5,"PosMapExists5",false);
    Util.setSelected(chkAbsent5,"PosMapAbsent5",false);
    Util.setSelected(chkShowFilter,"PosMapShowFilter",true);
    Util.setSelected(chkCloseFilter,"PosMapCloseFilter",true);
    // Uses the platform line separator so the help text breaks lines the same way on every system.
    helpText.append("By filtering you can show only the photos which match your filter criteria.").append(System.getProperty("line.separator"));
    helpText.append("More criteria you search less photos you'll find (logical AND).").append(System.getProperty("line.separator"));
    helpText.append("I.e. you can show photos which are in the album (=exists) AND which don't have captions (=absent).").append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
    helpText.append("If you (un-)check for a criteria both colons \"exists\" and \"absent\" then this criteria has no relevance.");
    chkPanel.setBorder(BorderFactory.createTitledBorder("Criteria"));
    // The criteria panel is three vertical columns side by side: the exists checkboxes, the absent
    // checkboxes, and the row labels.
    chkPanel.setLayout(new BoxLayout(chkPanel,BoxLayout.X_AXIS));
    // Alignment 0.5 centres the column header and its checkboxes within the first column.
    colLabel1.setAlignmentX(0.5f);
    chkExists1.setAlignmentX(0.5f);
    chkExists2.setAlignmentX(0.5f);
    chkExists3.setAlignmentX(0.5f);
    chkExists4.setAlignmentX(0.5f);
    chkExists5.setAlignmentX(0.5f);
    JPanel col1 = new JPanel();
    col1.setLayout(new BoxLayout(col1,BoxLayout.Y_AXIS));
    col1.setAlignmentX(0.5f);
    col1.add(colLabel1);
    col1.add(chkExists1);
    col1.add(chkExists2);
    col1.add(chkExists3);
    col1.add(chkExists4);
    col1.add(chkExists5);
    colLabel2.setAlignmentX(0.5f);
    chkAbsent1.setAlignmentX(0.5f);
    chkAbsent2.setAlignmentX(0.5f);
    chkAbsent3.setAlignmentX(0.5f);
    chkAbsent4.setAlignmentX(0.5f);
    chkAbsent5.setAlignmentX(0.5f);
    JPanel col2 = new JPanel();
    col2.setLayout(new BoxLayout(col2,BoxLayout.Y_AXIS));
    col2.setAlignmentX(0.5f);
    col2.add(colLabel2);
    col2.add(chkAbsent1);
    col2.add(chkAbsent2);
    col2.add(chkAbsent3);
    col2.add(chkAbsent4);
    col2.add(chkAbsent5);
    // Label widths are fixed at 200 for size, 100 minimum and 300 maximum, while heights are taken
    // from the first checkbox so label rows are sized like checkbox rows.
    Dimension labelDimSize = new Dimension(200,(int)chkExists1.getSize().getHeight());
    Dimension labelDimMinSize = new Dimension(100,(int)chkExists1.getMinimumSize().getHeight());
    Dimension labelDimMaxSize = new Dimension(300,(int)chkExists1.getMaximumSize().getHeight());
    // Alignment 0.0 keeps the row labels flush left within the third column.
    lineLabel1.setAlignmentX(0.0f);
    lineLabel1.setSize(labelDimSize);
    lineLabel1.setMinimumSize(labelDimMinSize);
    lineLabel1.setMaximumSize(labelDimMaxSize);
    lineLabel2.setAlignmentX(0.0f);
    lineLabel2.setSize(labelDimSize);
    lineLabel2.setMinimumSize(labelDimMinSize);
    lineLabel2.setMaximumSize(labelDimMaxSize);
    lineLabel3.setAlignmentX(0.0f);
    lineLabel3.setSize(labelDimSize);
    lineLabel3.setMinimumSize(labelDimMinSize);
    lineLabel3.setMaximumSize(labelDimMaxSize);
    lineLabel4.setAlignmentX(0.0f);
    lineLabel4.setSize(labelDimSize);
    lineLabel4.setMinimumSize(labelDimMinSize);
    lineLabel4.setMaximumSize(labelDimMaxSize);
    lineLabel5.setAlignmentX(0.0f);
    lineLabel5.setSize(labelDimSize);
    lineLabel5.setMinimumSize(labelDimMinSize);
    lineLabel5.setMaximumSize(labelDimMaxSize);
    JPanel col3 = new JPanel();
    col3.setLayout(new BoxLayout(col3,BoxLayout.Y_AXIS));
    col3.setAlignmentX(0.0f);
    // Blank label at the top of the label column fills the row taken by the exists and absent
    // headers, so each label sits level with its checkboxes.
    col3.add(new JLabel("  "));
    col3.add(lineLabel1);
    col3.add(lineLabel2);
    col3.add(lineLabel3);
    col3.add(lineLabel4);
    col3.add(lineLabel5);
    // Rigid areas put a 5-pixel gap before each of the three columns.
    chkPanel.add(Box.createRigidArea(new Dimension(5,1)));
    chkPanel.add(col1);
    chkPanel.add(Box.createRigidArea(new Dimension(5,1)));
    chkPanel.add(col2);
    chkPanel.add(Box.createRigidArea(new Dimension(5,1)));
    chkPanel.add(col3);
    JButton btnHelp  = new JButton("Help");
    btnHelp.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { new MessageDialog(FilterPanel.this.jcap, helpText, new Dimension(300,200));
      }
    });
    JButton btnSave  = new JButton("Save");
    btnSave.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { saveFilter();
      }
    });
    JButton btnCancel = new JButton("Close");
    btnCancel.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { closeWindow();
      }
    });
    buttonPanel.add(btnHelp);
    buttonPanel.add(btnSave);
    buttonPanel.add(btnCancel);
    closePanel.setBorder(BorderFactory.createTitledBorder("Open/Close"));
    closePanel.setLayout(new BoxLayout(closePanel,BoxLayout.Y_AXIS));
    closePanel.add(chkShowFilter);
    closePanel.add(chkCloseFilter);
    // The criteria sit at the top and the open/close options at the bottom, inside a 5-pixel empty
    // margin; the buttons go below them in the content pane.
    panelMain.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    panelMain.add(chkPanel,BorderLayout.NORTH);
    panelMain.add(closePanel,BorderLayout.SOUTH);
    panelMain.validate();
    getContentPane().add(panelMain, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    validate();
    this.setResizable(false);
    // Closing from the title bar goes through closeWindow, so the window position is stored and
    // the frame is hidden, not disposed.
    this.addWindowListener(
      new WindowListener() {
        public void windowClosing(WindowEvent e) {
          closeWindow();
        }
        public void windowClosed(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}
        public void windowActivated(WindowEvent e) {}
        public void windowDeactivated(WindowEvent e) {}
      }
    );
    // Also registers the frame and its root pane with WindowCloser for the Escape key.
    WindowCloser.registerForClosingOnEscapeKey(this, getRootPane());
  }

  /**
   * Writes all twelve checkbox states as strings under their PosMap* keys, then hides the window
   * if the close option is on, then refreshes the main window.
   */
  private void saveFilter()
  { JCap.prop.setProperty("PosMapExists1",""+Util.getSelected(chkExists1));
    JCap.prop.setProperty("PosMapAbsent1",""+Util.getSelected(chkAbsent1));
    JCap.prop.setProperty("PosMapExists2",""+Util.getSelected(chkExists2));
    JCap.prop.setProperty("PosMapAbsent2",""+Util.getSelected(chkAbsent2));
    JCap.prop.setProperty("PosMapExists3",""+Util.getSelected(chkExists3));
    JCap.prop.setProperty("PosMapAbsent3",""+Util.getSelected(chkAbsent3));
    JCap.prop.setProperty("PosMapExists4",""+Util.getSelected(chkExists4));
    JCap.prop.setProperty("PosMapAbsent4",""+Util.getSelected(chkAbsent4));
    JCap.prop.setProperty("PosMapExists5",""+Util.getSelected(chkExists5));
    JCap.prop.setProperty("PosMapAbsent5",""+Util.getSelected(chkAbsent5));
    JCap.prop.setProperty("PosMapShowFilter",""+Util.getSelected(chkShowFilter));
    JCap.prop.setProperty("PosMapCloseFilter",""+Util.getSelected(chkCloseFilter));
    // Reads back the value just stored from chkCloseFilter and compares it with "1"; when it
    // matches, the window hides before the main window refreshes.
    if (Util.isPropValue("PosMapCloseFilter","1",true)) 
    { closeWindow();
    }
    // The first image is shown again only while the main filter toggle button is selected.
    if (JCap.btnFilter.isSelected())
    { jcap.showFirstImage();
    }
    // The position map may not exist yet, so its image is updated only when it is present.
    if (jcap.positionMap != null)
    { jcap.positionMap.updateImage();
    }
  }  

  /**
   * Stores the window position under PosMapFilterDialogX/Y, then hides the frame without disposing
   * it.
   */
  public void closeWindow()
  { Util.saveWindowPosition("PosMapFilterDialogX","PosMapFilterDialogY",getBounds());
    setVisible(false);
  }  
}
