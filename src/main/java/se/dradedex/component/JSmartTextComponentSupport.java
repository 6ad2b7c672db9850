/*
 * Adds an undo history, undo and redo keyboard shortcuts and a right-click edit menu to an
 * existing Swing text component. The constructor attaches three listeners to the component.
 * Document edits feed one UndoManager, the platform shortcut modifier with Z or Y undoes or
 * redoes, and a popup trigger builds a menu through doPopup. The menu's actions share that
 * UndoManager and the wrapped component, and use getSelectionStatus, cutSelection and
 * isStringInClipboard to decide what is enabled and what to change. Icons and the shortcut
 * modifier are loaded once, in a static block, and shared by all instances.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class JSmartTextComponentSupport implements UndoableEditListener
{
   /**
    * Menu icons shared by every instance; all are set in the static initializer below, so they
    * exist before any popup is built.
    */
   static ImageIcon undoIcon;
   static ImageIcon redoIcon;
   static ImageIcon cutIcon;
   static ImageIcon copyIcon;
   static ImageIcon pasteIcon;
   static ImageIcon removeSelectionIcon;
   static ImageIcon selectAllIcon;
   /**
    * Platform menu shortcut modifier from the default toolkit, tested against key event modifiers
    * so Z and Y work with whichever key the platform uses for menu shortcuts.
    */
   static int shortcutMask;

   /**
    * Used to locate the icon resources; the first null check in the static block resolves it by
    * name, so every later check finds it set and skips the lookup.
    */
   static Class supportClass;

   /**
    * Results of getSelectionStatus; doPopup enables cut, copy and delete for anything but
    * NO_SELECTION, and select all for anything but ALL_SELECTED.
    */
   public static final int NO_SELECTION   = 0;
   public static final int SOME_SELECTED  = 1;
   public static final int ALL_SELECTED   = 2;

   static {
      if (supportClass == null) {
          try {
              supportClass = Class.forName("se.dradedex.component.JSmartTextComponentSupport");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
      }
      // Resource paths are relative to this class's package, so the images directory must sit
      // beside the class on the classpath.
      undoIcon = new ImageIcon(supportClass.getResource("images/undo.png"));

      if (supportClass == null) {
          try {
              supportClass = Class.forName("se.dradedex.component.JSmartTextComponentSupport");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
      }
      redoIcon = new ImageIcon(supportClass.getResource("images/redo.png"));

      if (supportClass == null) {
          try {
              supportClass = Class.forName("se.dradedex.component.JSmartTextComponentSupport");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
      }
      cutIcon = new ImageIcon(supportClass.getResource("images/cut.png"));

      if (supportClass == null) {
          try {
              supportClass = Class.forName("se.dradedex.component.JSmartTextComponentSupport");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
      }
      copyIcon = new ImageIcon(supportClass.getResource("images/copy.png"));

      if (supportClass == null) {
          try {
              supportClass = Class.forName("se.dradedex.component.JSmartTextComponentSupport");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
      }
      pasteIcon = new ImageIcon(supportClass.getResource("images/paste.png"));

      if (supportClass == null) {
          try {
              supportClass = Class.forName("se.dradedex.component.JSmartTextComponentSupport");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
      }
      removeSelectionIcon = new ImageIcon(supportClass.getResource("images/selection_delete.png"));

      if (supportClass == null) {
          try {
              supportClass = Class.forName("se.dradedex.component.JSmartTextComponentSupport");
          } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
          }
      }
      selectAllIcon = new ImageIcon(supportClass.getResource("images/selection.png"));
      shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
   }

   /**
    * The wrapped component; every listener and action below reads or edits it.
    */
   JTextComponent comp;
   /**
    * Maximum number of edits the UndoManager keeps; past this the oldest edits are dropped.
    */
   public static final int UNDO_LIMIT = 1500;

   private UndoManager undoManager;

   /**
    * The undo listener is added to the document the component holds at this moment, so edits to a
    * document set later are not recorded.
    */
   public JSmartTextComponentSupport(JTextComponent comp) {
      this.comp = comp;
      undoManager = new UndoManager();
      undoManager.setLimit(UNDO_LIMIT);

      comp.getDocument().addUndoableEditListener(this);
      // Both press and release are checked because platforms differ on which of the two counts as
      // the popup trigger.
      comp.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
               doPopup(e);
            }
         }
         public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
               doPopup(e);
            }
         }
      });
      comp.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            // When there is nothing to undo or redo the UndoManager throws, and the handler beeps
            // instead of failing.
            if (e.getKeyCode() == KeyEvent.VK_Z && (e.getModifiers() & shortcutMask) != 0) {
               try {
                  undoManager.undo();
               } catch (CannotUndoException cue) {
                  Toolkit.getDefaultToolkit().beep();
               }
            } else if (e.getKeyCode() == KeyEvent.VK_Y && (e.getModifiers() & shortcutMask) != 0) {
               try {
                  undoManager.redo();
               } catch (CannotRedoException cue) {
                  Toolkit.getDefaultToolkit().beep();
               }
            }
         }
      });
   }

   /**
    * Builds a fresh menu on each popup trigger; its actions capture comp and the shared
    * undoManager, and their enabled state comes from the current selection, clipboard and edit
    * history.
    */
   void doPopup(MouseEvent e) {
      Action undoAction = new AbstractAction("undo", undoIcon) {
         public void actionPerformed(ActionEvent e) {
            // Called without a catch; the action is disabled below when canUndo is false.
            undoManager.undo();
         }
      };
      Action redoAction = new AbstractAction("redo", redoIcon) {
         public void actionPerformed(ActionEvent e) {
            // Disabled below when canRedo is false.
            undoManager.redo();
         }
      };

      Action cutAction = new AbstractAction("cut", cutIcon) {
         public void actionPerformed(ActionEvent e) {
            // Removes the selected text from the document first, then puts the returned text on
            // the system clipboard as plain text.
            String selection = cutSelection();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(selection), null);
         }
      };

      Action copyAction = new AbstractAction("copy", copyIcon) {
         public void actionPerformed(ActionEvent e) {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Copies without changing the document, so it stays enabled on read-only components.
            clipboard.setContents(new StringSelection(comp.getSelectedText()), null);
         }
      };

      Action pasteAction = new AbstractAction("paste", pasteIcon) {
         public void actionPerformed(ActionEvent e) {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = clipboard.getContents(comp);
            try {
               // The cast relies on the string flavor, which isStringInClipboard checked when the
               // menu was opened.
               String content = (String) t.getTransferData(DataFlavor.stringFlavor);
               int start = comp.getSelectionStart();
               // Replaces the selection with the clipboard text and puts the caret right after it.
               // For example, "abcd" with "bc" selected and "X" pasted gives "aXd" with the caret
               // at 2. Only the selection is replaced, not the whole text, so one undo removes the paste.
               comp.replaceSelection(content);
               comp.setCaretPosition(start + content.length());
            } catch (IOException ex) {
               ex.printStackTrace();
            } catch (UnsupportedFlavorException ex) {
               ex.printStackTrace();
            }
         }
      };

      Action deleteAction = new AbstractAction("delete", removeSelectionIcon) {
         public void actionPerformed(ActionEvent e) {
            // Same removal as cut, but the removed text is discarded instead of going to the
            // clipboard.
            cutSelection();
         }
      };

      Action selectAllAction = new AbstractAction("selectAll", selectAllIcon) {
         public void actionPerformed(ActionEvent e) {
            comp.requestFocus();
            comp.selectAll();
         }
      };

      JPopupMenu popup = new JPopupMenu();
      popup.add(undoAction);
      popup.add(redoAction);
      popup.addSeparator();
      popup.add(cutAction);
      popup.add(copyAction);
      popup.add(pasteAction);
      popup.add(deleteAction);
      popup.addSeparator();
      popup.add(selectAllAction);
      popup.show((Component) e.getSource(), e.getX(), e.getY());
      // Each Action's enabled flag drives its menu item, so these settings apply to the menu
      // already shown.
      undoAction.setEnabled(undoManager.canUndo());
      redoAction.setEnabled(undoManager.canRedo());

      int status = getSelectionStatus();
      cutAction.setEnabled(status != NO_SELECTION);
      copyAction.setEnabled(status != NO_SELECTION);
      pasteAction.setEnabled(isStringInClipboard());
      deleteAction.setEnabled(status != NO_SELECTION);
      selectAllAction.setEnabled(status != ALL_SELECTED);

      // A read-only component keeps copy and select all but loses every action that would change
      // its text, whatever the selection.
      if (!comp.isEditable()) {
         cutAction.setEnabled(false);
         pasteAction.setEnabled(false);
         deleteAction.setEnabled(false);
      }
      popup.getComponent();
   }

   /**
    * Asks the system clipboard for its contents, passing comp as requestor, and reports whether
    * they can be read as a String; this gates the paste item.
    */
   private boolean isStringInClipboard() {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable t = clipboard.getContents(comp);
      return t.isDataFlavorSupported(DataFlavor.stringFlavor);
   }

   /**
    * Deletes the selection and returns its text; the start is read before replaceSelection so the
    * caret lands where the selection began. For example, selecting "bc" in "abcd" leaves "ad" with
    * the caret at 1 and returns "bc".
    */
   private String cutSelection() {
      int start = comp.getSelectionStart();
      String selection = comp.getSelectedText();
      comp.replaceSelection("");
      comp.setCaretPosition(start);
      return selection;
   }

   /**
    * Classifies the selection against the full text length: with text "hello", 0 to 5 gives
    * ALL_SELECTED, 1 to 3 gives SOME_SELECTED, 2 to 2 gives NO_SELECTION. The zero-width test
    * comes first, so an empty document reports NO_SELECTION rather than ALL_SELECTED and keeps
    * select all enabled.
    */
   private int getSelectionStatus() {
      int start = comp.getSelectionStart();
      int end = comp.getSelectionEnd();
      int length = comp.getText().length();
      if (end - start == 0) {
         return NO_SELECTION;
      } else if (end - start == length) {
         return ALL_SELECTED;
      } else if (end > start) {
         return SOME_SELECTED;
      } else {
         return NO_SELECTION;
      }
   }

   /**
    * Records each undoable edit the document reports, including those made by the menu actions, so
    * the keyboard and menu can undo them.
    */
   public void undoableEditHappened(UndoableEditEvent e) {
      undoManager.addEdit(e.getEdit());
   }
}
