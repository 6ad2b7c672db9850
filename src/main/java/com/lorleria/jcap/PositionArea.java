package com.lorleria.jcap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/*
 * Rectangular area drawn on the position map.
 */
public class PositionArea extends JComponent {

    /**
     * The corners are kept exactly as entered, in any order. paint() sorts them out.
     */
    private int x;
    private int y;
    private int x2;
    private int y2;
    /**
     * One colour is shared by all areas.
     */
    private static int colorRGB = 0;
    
    // Constructor
    PositionArea() {
        // -1 corners mark an empty area and give 0x0 bounds.
        setArea(-1, -1, -1, -1);
    }
    PositionArea(int _x, int _y, int _x2, int _y2) {
        setArea(_x, _y, _x2, _y2);
    }
    
    // x and y is reset
    public void resetArea(int _x, int _y) {
        setArea(_x, _y, _x, _y);
    }
        
    // Set area and adjust bounds immediately
    public void setArea(int _x, int _y, int _x2, int _y2) {
        x = _x;
        y = _y;
        x2 = _x2;
        y2 = _y2;        
        // The bounds run from the parent's origin to the far corner plus one, so local coordinates
        // equal map coordinates. For example, (10,20)-(30,5) gives 31x21.
        setBounds(0, 0, Math.max(x,x2)+1, Math.max(y,y2)+1);
        setLocation(0, 0);
    }

    // Get x
    public int getAreaX() {
        return x;
    }    

    // Get y
    public int getAreaY() {
        return y;
    }        

    // Get x2
    public int getAreaX2() {
        return x2;
    }    

    // Get y2
    public int getAreaY2() {
        return y2;
    }
    
    // Return string
    public String toString() {
        return new StringBuffer
            ("x=").append(x).append(" y=").append(y).append
                (" x2=").append(x2).append(" y2=").append(y2).
                    toString();
    }

    // Is given position the same?
    public boolean isSameArea(PositionArea p) {
        if (p != null && x == p.getAreaX() && y == p.getAreaY()
                && x2 == p.getAreaX2() && y2 == p.getAreaY2())
            return true;
        else
            return false;
    } 

    // Does the position span an area?
    public boolean isArea() {
        // Zero width or zero height means a line or a point, not an area.
        if (x == x2 || y == y2)
            return false;
        else
            return true;
    }

    // Set colour
    public static void setColorRGB(int v) {
        colorRGB = v;
    }

    // Paint area at given positions
    public void paint(Graphics g2) {
        super.paint(g2);
        Graphics2D g = (Graphics2D) g2;
        g.setColor(new Color(colorRGB));
        g.setStroke(new BasicStroke(1));
        // draws a rectangle starting at smaller numbers to keep
        // entered values for x, y, x2, y2
        g.drawRect(Math.min(x,x2), Math.min(y,y2), Math.abs(x-x2),Math.abs(y-y2));
    }
        
} // class PositionArea
