/*
 * Shows the current JCap image at full size in a NavigableImagePanel, titled with the file name.
 * loadPhoto falls back to a bundled warning image when no image is selected or loading throws. A
 * hidden window takes its saved location and a size of the image plus margins; a visible one keeps
 * its bounds. Closing stores the location and disposes the frame.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class FullSizeFrame extends JFrame implements Closable
{ private NavigableImagePanel navigableImagePanel;
  private Image iconImg = new ImageIcon(this.getClass().getResource("/images/icon.gif")).getImage();
  private Image warningImg = new ImageIcon(this.getClass().getResource("/images/warning.png")).getImage();
  
  public FullSizeFrame()
  { navigableImagePanel = new NavigableImagePanel();
    loadPhoto();
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(navigableImagePanel, BorderLayout.CENTER);
    this.setIconImage(iconImg);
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
   * Can be called again on an open frame; isVisible decides whether the user's current window
   * bounds are kept or rebuilt.
   */
  public void loadPhoto()
  { Image img = null;
    if (JCap.images != null && JCap.images.length > JCap.imageIndex)
    { try
      { img = Util.loadImage(JCap.images[JCap.imageIndex]);
      } catch (Throwable e)
      { img = warningImg;
        e.printStackTrace();
      }
    } else
    { img = warningImg;
    }
    navigableImagePanel.setImage(Util.createBufferedImage(img,img.getWidth(this),img.getHeight(this), this));
    Rectangle rect = null;
    if (isVisible())
    { rect = getBounds();
    } else
    { Point p = Util.getLocation(this,"FullSizeX","FullSizeY");
      // Margins leave room for window borders: an 800 by 600 image gives an 820 by 640 window.
      int marginX = 20;
      int marginY = 40;
      int w = marginX + img.getWidth(this);
      int h = marginY + img.getHeight(this);
      rect = new Rectangle(p,new Dimension(w,h));
    }
    setBounds(rect);
    if (JCap.images != null && JCap.images.length > JCap.imageIndex)
    { setTitle(JCap.images[JCap.imageIndex].getName());
    } else
    { setTitle("");
    }
  }  
  
  public void closeWindow()
  { Util.saveWindowPosition("FullSizeX","FullSizeY",getBounds());
    setVisible(false);
    dispose();
  }  
}
