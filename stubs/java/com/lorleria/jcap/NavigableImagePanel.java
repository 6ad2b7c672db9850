/* Stands in for NavigableImagePanel, the outside image viewer FullSizeFrame uses: shows an image fitted to the
   panel at first, zooms with the mouse wheel about the pointer and pans by dragging. */
package com.lorleria.jcap;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class NavigableImagePanel extends JPanel {
    private BufferedImage image;
    private boolean fitted = true;  // true until the user zooms or pans: the image follows the panel size
    private double scale = 1, originX, originY;
    private Point last;

    public NavigableImagePanel() {
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                last = e.getPoint();
            }
            public void mouseDragged(MouseEvent e) {
                if (last != null) {
                    originX += e.getX() - last.x;
                    originY += e.getY() - last.y;
                    last = e.getPoint();
                    fitted = false;
                    repaint();
                }
            }
            public void mouseWheelMoved(MouseWheelEvent e) {
                double factor = Math.pow(1.2, -e.getPreciseWheelRotation());
                factor = Math.max(0.01, Math.min(scale * factor, 50)) / scale;
                originX = e.getX() - (e.getX() - originX) * factor;
                originY = e.getY() - (e.getY() - originY) * factor;
                scale *= factor;
                fitted = false;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        fitted = true;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        if (fitted) {
            scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
            originX = (getWidth() - image.getWidth() * scale) / 2;
            originY = (getHeight() - image.getHeight() * scale) / 2;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, (int) Math.round(originX), (int) Math.round(originY),
                (int) Math.round(image.getWidth() * scale), (int) Math.round(image.getHeight() * scale), null);
    }
}
