/* Stands in for RiverLayout, the outside layout manager the dialogs are written for. Components run left to right;
   the constraint words of add(String, Component), combined with spaces: "br" new line, "p" new line after a gap,
   "tab" to the next tab stop (stops shared by all lines, so columns line up), "hfill" stretch over the rest of the
   line, "left" the default alignment. A plain add(Component) continues the line. */
package com.lorleria.jcap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiverLayout implements LayoutManager2 {
    private static final int HGAP = 5, VGAP = 5, PGAP = 15;
    private final Map words = new HashMap();

    public void addLayoutComponent(Component comp, Object constraints) {
        if (constraints instanceof String) {
            words.put(comp, Arrays.asList(((String) constraints).trim().toLowerCase().split("\\s+")));
        } else {
            words.remove(comp);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void removeLayoutComponent(Component comp) {
        words.remove(comp);
    }

    private boolean has(Component comp, String word) {
        List w = (List) words.get(comp);
        return w != null && w.contains(word);
    }

    /** The lines of the container; each holds its gap above (Integer) followed by its visible components. */
    private List lines(Container parent) {
        List lines = new ArrayList();
        List line = null;
        Component[] comps = parent.getComponents();
        for (int i = 0; i < comps.length; i++) {
            boolean p = has(comps[i], "p");
            if (line == null || p || has(comps[i], "br")) {
                line = new ArrayList();
                line.add(Integer.valueOf(lines.isEmpty() ? 0 : p ? PGAP : VGAP));
                lines.add(line);
            }
            if (comps[i].isVisible()) {
                line.add(comps[i]);
            }
        }
        return lines;
    }

    /** x of each column; column k begins at the k-th "tab" of a line and starts right of column k-1 on every line. */
    private int[] tabStops(List lines) {
        List widths = new ArrayList(); // per line: widths of its columns
        int cols = 1;
        for (int l = 0; l < lines.size(); l++) {
            List line = (List) lines.get(l);
            List w = new ArrayList();
            w.add(Integer.valueOf(0));
            for (int i = 1; i < line.size(); i++) {
                Component c = (Component) line.get(i);
                boolean tab = has(c, "tab");
                if (tab) {
                    w.add(Integer.valueOf(0));
                }
                int last = ((Integer) w.get(w.size() - 1)).intValue();
                int gap = last == 0 && (tab || i == 1) ? 0 : HGAP;
                w.set(w.size() - 1, Integer.valueOf(last + gap + c.getPreferredSize().width));
            }
            widths.add(w);
            cols = Math.max(cols, w.size());
        }
        int[] stops = new int[cols];
        for (int k = 1; k < cols; k++) {
            stops[k] = stops[k - 1];
            for (int l = 0; l < widths.size(); l++) {
                List w = (List) widths.get(l);
                int prev = k <= w.size() - 1 ? ((Integer) w.get(k - 1)).intValue() : 0;
                if (prev > 0) {
                    stops[k] = Math.max(stops[k], stops[k - 1] + prev + HGAP);
                }
            }
        }
        return stops;
    }

    /** Measures the container and, when place is set, lays its components out. */
    private Dimension arrange(Container parent, boolean place) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            List lines = lines(parent);
            int[] stops = tabStops(lines);
            int avail = parent.getWidth() - in.left - in.right;
            int width = 0, y = 0;
            for (int l = 0; l < lines.size(); l++) {
                List line = (List) lines.get(l);
                int n = line.size() - 1;
                int[] xs = new int[n], ws = new int[n], hs = new int[n];
                int x = 0, col = 0, height = 0, fills = 0;
                for (int i = 0; i < n; i++) {
                    Component c = (Component) line.get(i + 1);
                    Dimension d = c.getPreferredSize();
                    if (has(c, "tab")) {
                        x = stops[++col];
                    } else if (i > 0) {
                        x += HGAP;
                    }
                    xs[i] = x;
                    ws[i] = d.width;
                    hs[i] = d.height;
                    x += d.width;
                    height = Math.max(height, d.height);
                    if (has(c, "hfill")) {
                        fills++;
                    }
                }
                width = Math.max(width, x);
                y += ((Integer) line.get(0)).intValue();
                if (place) {
                    int extra = fills > 0 ? Math.max(0, avail - x) : 0, shift = 0;
                    for (int i = 0; i < n; i++) {
                        Component c = (Component) line.get(i + 1);
                        int w = ws[i];
                        if (has(c, "hfill")) {
                            int more = extra / fills--;
                            extra -= more;
                            w += more;
                        }
                        c.setBounds(in.left + xs[i] + shift, in.top + y + (height - hs[i]) / 2, w, hs[i]);
                        shift += w - ws[i];
                    }
                }
                y += height;
            }
            return new Dimension(in.left + width + in.right, in.top + y + in.bottom);
        }
    }

    public Dimension preferredLayoutSize(Container parent) {
        return arrange(parent, false);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return arrange(parent, false);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent) {
        arrange(parent, true);
    }

    public float getLayoutAlignmentX(Container parent) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container parent) {
        return 0.5f;
    }

    public void invalidateLayout(Container parent) {
    }
}
