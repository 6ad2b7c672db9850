package com.lorleria.jcap;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * GUI help label for calling more or less standard help message dialog via
 * click on icon.
 */
public class HelpLabel extends JLabel {
   private static ImageIcon imageIconHelp = null; // Shared icon, loaded only once
   private JFrame caller = null;                  // Frame the help dialog belongs to
   private StringBuffer helpText = null;          // Text to be displayed as help
   private Dimension dialogDimension = new Dimension(300, 150); // Dimension of dialog to be shown

   /**
    * The helpText buffer is stored, not copied, so later changes to it show up in the next dialog.
    */
   public HelpLabel(JFrame caller, StringBuffer helpText) {
      this.caller = caller;
      this.helpText = helpText;
      if (imageIconHelp == null) {
         imageIconHelp = new ImageIcon(getClass().getResource("/images/help.gif"));
      }
      setIcon(imageIconHelp);

      setToolTipText("Click for help");
      addMouseListener(new MouseAdapter() {
         public void mouseEntered(MouseEvent e) {
            // The hand cursor shows the icon can be clicked; it is reset on exit.
            setCursor(new Cursor(Cursor.HAND_CURSOR));
         }

         public void mouseExited(MouseEvent e) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }

         public void mouseClicked(MouseEvent e) {
            showHelp();
         }
      });
   }

   /**
    * Change size of dialog showing the help text.
    */
   public void setDimension(Dimension dim) {if (dim != null) this.dialogDimension = dim;}

   private void showHelp() {
      // A new dialog is built on every click, with the size current at that moment.
      new MessageDialog(caller, helpText, dialogDimension);
   }
}
