/*
 * Draws one straight segment from (x, y) to (xv, yv) as a Swing component whose bounds start at
 * the parent origin, so its coordinates match the parent's. setLine stores the points and resizes
 * the component, and paint draws the segment in one colour shared by all instances.
 */
package com.lorleria.jcap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/*
 * Line drawn on the position map.
 */
public class PositionLine extends JComponent {

    private int x;
    private int y;
    private int xv;
    private int yv;
    /**
     * Static, so every line uses one colour; the default 0 becomes opaque black through new
     * Color(int).
     */
    private static int colorRGB = 0;
    
    // Constructor
    PositionLine() {
        // With all four at -1, setLine computes bounds of 0 by 0, so an unset line takes no space.
        setLine(-1, -1, -1, -1);
    }
    PositionLine(int _x, int _y, int _xv, int _yv) {
        setLine(_x, _y, _xv, _yv);
    }
        
    // Set line and adjust bounds immediately
    public void setLine(int _x, int _y, int _xv, int _yv) {
        x = _x;
        y = _y;
        xv = _xv;
        yv = _yv;
        // Width and height reach one past the larger coordinate so the far end lies inside the
        // component. For example, (10,20) to (5,40) gives bounds 0,0,11,41.
        setBounds(0, 0, Math.max(x,xv)+1, Math.max(y,yv)+1);
        setLocation(0, 0);
    }

    // Get x
    public int getLineX() {
        return x;
    }    

    // Get y
    public int getLineY() {
        return y;
    }

    // Get xv
    public int getLineXV() {
        return xv;
    }    

    // Get yv
    public int getLineYV() {
        return yv;
    }
    
    // Return string
    public String toString() {
        return new StringBuffer
            ("x=").append(x).append(" y=").append(y).append
                (" xv=").append(xv).append(" yv=").append(yv).
                    toString();
    }

    // Is given position the same?
    public boolean isSameLine(PositionLine p) {
        if (p != null && x == p.getLineX() && y == p.getLineY()
                && xv == p.getLineXV() && yv == p.getLineYV())
            return true;
        else
            return false;
    } 

    // Is position a line?
    public boolean isLine() {
        // Only a zero-length segment is rejected; horizontal and vertical lines still count,
        // unlike PositionArea.isArea.
        if (this.getLineX() == this.getLineXV() &&
                this.getLineY() == this.getLineYV())
                    return false;
        else
            return true;    
    }

    public PositionLine deepCopy() {
        // Only the four coordinates are copied, into a new component with no parent.
        return
            new PositionLine(x,y,xv,yv);
    }

    // Set colour
    public static void setColorRGB(int v) {
        colorRGB = v;
    }

    // Paint line between given positions
    public void paint(Graphics g2) {
        super.paint(g2);
        Graphics2D g = (Graphics2D) g2;
        g.setColor(new Color(colorRGB));
        g.setStroke(new BasicStroke(1));
        g.drawLine(x, y, xv, yv);
    }
        
} // class PositionLine
