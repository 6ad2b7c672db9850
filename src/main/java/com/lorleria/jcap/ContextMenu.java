/*
 * Builds the right-click popup menu for a JCap window and forwards each item to it: two items page
 * through images, and the rest call methods on jcap.positionMap. Five of the position items are
 * kept in their own fields so their enabled state can be switched through the setters. show()
 * first calls positionMap.updateContextMenu() and only then opens the popup, so any enabled-state
 * changes made there are already in place when the menu appears.
 */
package com.lorleria.jcap;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class ContextMenu {
    private JPopupMenu popup = null;
    /**
     * Scratch reference reused for each item that is never enabled or disabled later; after the
     * constructor it points at the Help item.
     */
    private JMenuItem menuItem = null;
    /**
     * These five items have fields of their own because the setters below must reach them after
     * construction.
     */
    private JMenuItem menuItemArea = new JMenuItem("set area");
    private JMenuItem menuItemLine = new JMenuItem("set line of view");
    private JMenuItem menuItemAngle = new JMenuItem("set angle of view");
    private JMenuItem menuItemSave = new JMenuItem("save current position");
    private JMenuItem menuItemDelete = new JMenuItem("delete current position");
    /**
     * Every listener reads jcap.positionMap when it is clicked, not when it is built, so it always
     * uses whatever position map JCap holds at that moment.
     */
    private JCap jcap = null;
    
    
    ContextMenu(JCap _jcap) {
        jcap = _jcap;
        // Items appear in the order they are added: navigation, the position actions, a separator,
        // then Options and Help.
        popup = new JPopupMenu();
        
        // next image
        menuItem = new JMenuItem("next image");
        menuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.getNextImage(false);
                }
            }
        );
        popup.add(menuItem);
        
        // previous image
        menuItem = new JMenuItem("previous image");
        menuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.getPreviousImage(false);
                }
            }
        );
        popup.add(menuItem);
        
        // set area
        menuItemArea.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The area, line and angle items all share one pattern: each listener is a
                    // single call on positionMap with no arguments.
                    jcap.positionMap.setAreaPoint();
                }
            }
        );
        popup.add(menuItemArea);
        
        // set line of view
        menuItemLine.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.positionMap.setLinePoint();
                }
            }
        );
        popup.add(menuItemLine);
        
        // set angle of view
        menuItemAngle.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.positionMap.setAnglePoint();
                }
            }
        );
        popup.add(menuItemAngle);
        
        // save current position
        menuItemSave.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.positionMap.saveCurrentPosition();
                }
            }
        );
        popup.add(menuItemSave);
        
        // delete current position
        menuItemDelete.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.positionMap.deleteCurrentPosition();
                }
            }
        );
        popup.add(menuItemDelete);
        
        // mark multipoints
        menuItem = new JMenuItem("mark same positions");
        menuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.positionMap.markMultipoints();
                }
            }
        );
        popup.add(menuItem);
        
        // The separator splits the image and position actions from the Options and Help entries.
        popup.addSeparator();
        
        // options
        menuItem = new JMenuItem("Options...");
        menuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.positionMap.showOptionPanel();
                }
            }
        );
        popup.add(menuItem);
        
        // help
        menuItem = new JMenuItem("Help");
        menuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jcap.positionMap.showHelpPanel();
                }
            }
        );
        popup.add(menuItem);
    }
    
    /**
     * The coordinates are relative to the component c, as JPopupMenu.show expects.
     */
    public void show(Component c, int posX, int posY) {
        // This must come before popup.show so the menu opens with up-to-date enabled states rather
        // than those from the previous opening.
        jcap.positionMap.updateContextMenu();
        popup.show(c, posX, posY);
    }
    
    /**
     * Callers can use this to tell whether the popup is still open.
     */
    public boolean isVisible() {
        return popup.isVisible();
    }
    
    /**
     * In Swing, a disabled menu item does not fire its action listener, so these setters also
     * decide which positionMap calls can be reached.
     */
    public void setMenuItemAreaEnabled(boolean b) {
        menuItemArea.setEnabled(b);
    }
    
    public void setMenuItemLineEnabled(boolean b) {
        menuItemLine.setEnabled(b);
    }
    
    public void setMenuItemAngleEnabled(boolean b) {
        menuItemAngle.setEnabled(b);
    }
    
    public void setMenuItemSaveEnabled(boolean b) {
        menuItemSave.setEnabled(b);
    }
    
    public void setMenuItemDeleteEnabled(boolean b) {
        menuItemDelete.setEnabled(b);
    }
}
