package com.lorleria.jcap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** JColorSelector is a GUI component for color selection. It shows a 18x18 stripe
  * to which a hex value string is translated. Like this, it's hence possible to
  * set color by using a simple String (such as from a properties file).
  * Clicking on it opens a JColorChooser dialog.
  */
public class JColorSelector
    extends JPanel {

  // Text used as the color chooser dialog title.
  protected String title;

  // The current color value.
  protected Color color = Color.black;

  // The listener list for ActionEvents.
  Vector listeners;


  /**
   * Creates a JColorSelector with no text.
   */
  public JColorSelector() {
    this("");
  }


  /**
   * Creates a JColorSelector with the specified text.
   * @param title the title
   */
  public JColorSelector(String title) {
    this.title = title;
    // Setup errors are only printed. The component is still created.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  /** Returns the HTML color value of the current color. */
  public String getHTMLColor() {
    // getRGB() is ARGB, and the first two hex digits (alpha) are dropped. Opaque red 0xFFFF0000
    // gives "ffff0000", then "#ff0000".
    return "#"+Integer.toHexString(color.getRGB()).substring(2);
  }


  /** Returns the HTML color value of the current color. */
  public String toString() {
    return getHTMLColor();
  }


  /**
   * Returns the current color.
   */
  public Color getColor() {
    return color;
  }


  /** Sets the color according to the specified HTML color value string. */
  public void setColor(String htmlColor) {
    setColor(Colors.getHTMLColor(htmlColor));
  }


 /**
   * Sets the ColorSelector to the specified Color value.
   */
  public void setColor(Color color) {
    this.color = color;
    setBackground(color);
    // Listeners are notified on every call, even when the color is unchanged.
    fireActionOccured(new ActionEvent(this, 0, getHTMLColor()));
  }


  private void jbInit() throws Exception {
    setPreferredSize(new Dimension(18, 18));

    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {

        // Clicks are ignored while the component is disabled.
        if (JColorSelector.this.isEnabled() == false) return;

        Color newColor = JColorChooser.showDialog(SwingUtilities.
            getWindowAncestor(JColorSelector.this), title, color);
        // A null result means the chooser was cancelled, so the current color is kept.
        if (newColor != null)
          setColor(newColor);
      }
    });
    // This applies the initial black background. No listener can be registered yet, so no event
    // reaches anyone.
    setColor(color);
  }


  /**
   * Removes an ActionListener from the notify list.
   */
  public synchronized void removeActionListener(ActionListener l) {
    if (listeners == null || !listeners.contains(l))
      return;
    // The list is copied and replaced, not changed in place, so an existing Vector instance is
    // never modified.
    Vector v = (Vector) listeners.clone();
    v.removeElement(l);
    listeners = v;
  }


  /**
   * Adds an ActionListener to the notify list.
   */
  public synchronized void addActionListener(ActionListener l) {
    // Adding a listener that is already registered has no effect.
    Vector v = listeners == null ? new Vector(2) : (Vector) listeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      listeners = v;
    }
  }


  /**
   * Fires actionPerformed() to each element in the listener list.
   */
  protected void fireActionOccured(ActionEvent e) {
    if (listeners == null)
      return;
    int count = listeners.size();
    for (int i = 0; i < count; i++)
      ( (ActionListener) listeners.elementAt(i)).actionPerformed(e);
  }

}
