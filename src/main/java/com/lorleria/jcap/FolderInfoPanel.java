/*
 * Edits the description text for the folder of the image now shown in JCap, kept in a file named
 * after the folder with "_description.txt" and stored in that folder's parent.
 * getCurrentFolderInfoFile turns JCap.images and JCap.imageIndex into that file path.
 * loadFolderInfo and saveFolderInfo read and write the path through Util, asking before replacing
 * unsaved text or overwriting an existing file. A tag menu with Ctrl shortcuts inserts markup at
 * the caret. Closing stores position and size and disposes the frame.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextArea;

public class FolderInfoPanel extends JFrame implements Closable
{ public static final String TITLE = "Folder info";
  /**
   * Wraps at word boundaries and is the only text that loadFolderInfo fills and saveFolderInfo
   * writes.
   */
  private final JTextArea textInfo = new JSmartTextArea();
  private JScrollPane  scrollInfo = new JScrollPane(textInfo);
  private JPanel       buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
  /**
   * Its text names the folder that a load will read; setLoadButtonText sets it.
   */
  private JButton      btnLoad = new JButton();
  public JCap jcap = null;
    
  public FolderInfoPanel(JCap jcap)
  { this.jcap = jcap;
    
    // JTextArea      
    textInfo.setLineWrap(true);
    textInfo.setWrapStyleWord(true);
    textInfo.setEnabled(true);
    // Keeps the current font size but switches the family to SansSerif.
    textInfo.setFont(new Font("SansSerif", Font.PLAIN, textInfo.getFont().getSize()));
    scrollInfo.setWheelScrollingEnabled(true);
    // Scrolling moves one text line vertically and one "W" width horizontally per unit.
    scrollInfo.getVerticalScrollBar().setUnitIncrement(textInfo.getFontMetrics(textInfo.getFont()).getHeight());
    scrollInfo.getHorizontalScrollBar().setUnitIncrement(textInfo.getFontMetrics(textInfo.getFont()).stringWidth("W"));
    JPanel panelText = new JPanel(new BorderLayout());
    panelText.setBorder(BorderFactory.createEmptyBorder());
    panelText.add(scrollInfo, BorderLayout.CENTER);
    
    // tag menubar and keyboard shortcuts
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    
    JMenu menu = new JMenu("Add tag");
    menu.setMnemonic(KeyEvent.VK_T);
    menuBar.add(menu);

    // menu item
    JMenuItem menuItem = new JMenuItem("Position");
    menuItem.setMnemonic(KeyEvent.VK_P);
    // Each tag item gets a mnemonic inside the menu and a Ctrl accelerator, here Ctrl+P.
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
    menuItem.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { addPositionTag();
      }
    });
    menu.add(menuItem);
    
    // menu item
    menuItem = new JMenuItem("<br/>");
    menuItem.setMnemonic(KeyEvent.VK_R);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
    menuItem.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { addTag("<br/>");
      }
    });
    menu.add(menuItem);

    // menu item
    menuItem = new JMenuItem("<b></b>");
    menuItem.setMnemonic(KeyEvent.VK_B);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK));
    menuItem.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { addTag("<b></b>");
      }
    });
    menu.add(menuItem);
    
    // menu item
    menuItem = new JMenuItem("<i></i>");
    menuItem.setMnemonic(KeyEvent.VK_I);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK));
    menuItem.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { addTag("<i></i>");
      }
    });
    menu.add(menuItem);
    
    // menu item
    menuItem = new JMenuItem("<a href=\"\"></a>");
    menuItem.setMnemonic(KeyEvent.VK_H);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
    menuItem.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { addTag("<a href=\"\"></a>");
      }
    });
    menu.add(menuItem);
    
    // menu item
    menuItem = new JMenuItem("<img src=\"\"/>");
    menuItem.setMnemonic(KeyEvent.VK_M);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK));
    menuItem.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { addTag("<img src=\"\"/>");
      }
    });
    menu.add(menuItem);
    
    // load button      
    btnLoad.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { loadFolderInfo();
      }
    });
    
    // save button        
    JButton btnSave  = new JButton("Save");
    btnSave.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { saveFolderInfo();
      }
    });
    
    // cancel button        
    JButton btnCancel = new JButton("Cancel");
    btnCancel.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent evt)
      { closeWindow();
      }
    });

    // buttons
    buttonPanel.add(btnLoad);
    buttonPanel.add(btnSave);
    buttonPanel.add(btnCancel);
    
    getContentPane().setLayout(new BorderLayout());
    this.setTitle(TITLE);
    this.setIconImage(new ImageIcon(this.getClass().getResource("/images/icon.gif")).getImage());
    // Sets the button label before the first load so it names the folder that loadFolderInfo
    // reads.
    setLoadButtonText();
    this.getContentPane().add(panelText, BorderLayout.CENTER);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // The text area is still empty here, so the first load replaces it without a prompt.
    loadFolderInfo();
    validate();
    this.setResizable(true);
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
    WindowCloser.registerForClosingOnEscapeKey(this, getRootPane());
  }
  
  /**
   * Finds the folder for the current entry: a map file steps up to its parent, and anything that
   * is not a directory steps up again. For /photos/trip/img1.jpg the button reads "Load from
   * folder: trip". When no current image exists, the label stays unchanged.
   */
  public void setLoadButtonText()
  { if (JCap.images != null && JCap.images.length > JCap.imageIndex)
    { File f = JCap.images[JCap.imageIndex];
      if (Util.isMapFile(f)) f = f.getParentFile();
      if (!f.isDirectory()) f = f.getParentFile();
      btnLoad.setText("Load from folder: " + f.getName());
    }
  }
  
  /**
   * Inserts a pp tag naming the current file, or the folder that holds a map file, at the caret;
   * with no current image it shows a warning instead.
   */
  private void addPositionTag()
  { if (JCap.images != null && JCap.images.length > JCap.imageIndex)
    { File f = JCap.images[JCap.imageIndex];
      if (Util.isMapFile(f)) f = f.getParentFile();
      textInfo.insert("<pp name=\"" + f.getName() + "\"/>", textInfo.getCaretPosition());
    } else
    { JOptionPane.showMessageDialog(this, "Position tag can't be added because no image is actually shown.", "Position tag error", JOptionPane.WARNING_MESSAGE);
    }
  }
  
  private void addTag(String toAdd)
  { textInfo.insert(toAdd, textInfo.getCaretPosition());
  }

  /**
   * Replaces the text without asking when the area is empty or the file content equals it;
   * otherwise only a YES answer replaces it, and NO or CANCEL keep the edits. Nothing happens when
   * there is no current image or no file path.
   */
  private void loadFolderInfo()
  { if (JCap.images != null && JCap.images.length > JCap.imageIndex)
    { File fileToRead = getCurrentFolderInfoFile();
      if (fileToRead != null)
      { String newText = Util.readFile(fileToRead);
        if (textInfo.getText().length() == 0 || newText.equals(textInfo.getText()) || JOptionPane.showConfirmDialog(this, "Are you sure to load folder info\nover your current unsaved folder info?", "Overload folder info", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION)
        { textInfo.setText(newText);
        }
      }  
    }
  }  
    
  private void saveFolderInfo()
  { if (JCap.images != null && JCap.images.length > JCap.imageIndex)
    { File fileToSave = getCurrentFolderInfoFile();
      // A null path skips saving without a message; an existing file is written only after a YES
      // answer to the overwrite prompt.
      if (fileToSave != null && (!fileToSave.exists() || JOptionPane.showConfirmDialog(this, "Do you want to overwrite the existing file:\n" + fileToSave.getAbsolutePath()) == JOptionPane.YES_OPTION))
      { Util.saveFile(fileToSave,textInfo.getText());
        // When the main window is showing a folder or map entry, its description field is updated
        // to the saved text.
        if (JCap.isCurrentFileIsDir() || JCap.isCurrentFileIsMap())
        { jcap.textDescription.setText(textInfo.getText());
        }
        // The window closes only after a save; a declined overwrite leaves it open with the text.
        closeWindow();
      }
    } else
    { JOptionPane.showMessageDialog(this, "Folder info can't be saved because no image is actually shown.", "Save error", JOptionPane.WARNING_MESSAGE);
    }
  }
    
  /**
   * For a directory entry /photos/trip the file is /photos/trip_description.txt. For a file
   * /photos/trip/img1.jpg it steps up to the folder and gives the same
   * /photos/trip_description.txt. If the folder has no parent, null is returned.
   */
  private File getCurrentFolderInfoFile()
  { File result = null;
    if (JCap.isCurrentFileIsDir())
    { result = new File(JCap.images[JCap.imageIndex].getParentFile(),JCap.images[JCap.imageIndex].getName() + "_description.txt");
    } else
    { result = JCap.images[JCap.imageIndex].getParentFile().getParentFile();
      if (result != null) result = new File(result,JCap.images[JCap.imageIndex].getParentFile().getName() + "_description.txt");
    }
    return result;
  }
      
  /**
   * Stores position and size, since this window is resizable, then disposes the frame.
   */
  public void closeWindow()
  { Rectangle r = getBounds();
    Util.saveWindowPosition("PosMapFolderInfoX", "PosMapFolderInfoY", r);
    JCap.prop.setProperty("PosMapFolderInfoW",new Integer(r.width).toString());
    JCap.prop.setProperty("PosMapFolderInfoH",new Integer(r.height).toString());
    setVisible(false);
    dispose();
  }  
}
