/*
 * Blue label that opens its address in the system web browser through BrowserLauncher when
 * clicked, shows a hand cursor while hovered, and warns in a dialog when the browser cannot be
 * launched.
 */
package com.lorleria.jcap;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A JLabel linking to an adress.
 */
public class LinkLabel extends JLabel {
    private String url;

    private LinkLabel() {}

    /**
     * Creates a new instance of LinkLabel.
     * @param _url address for this link
     */
    public LinkLabel(String _url) {
        // The address doubles as the initial visible text until another constructor replaces it.
        super(_url);
        url = _url;
        this.setForeground(Color.blue);
        this.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                LinkLabel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
            public void mouseExited(MouseEvent e) {
                LinkLabel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            public void mouseClicked(MouseEvent e) {
                try {
                    BrowserLauncher.openURL(LinkLabel.this.url);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(LinkLabel.this, "Could not open the browser for:\n" + url,
                                                  "Browser error", JOptionPane.WARNING_MESSAGE);
                }
            }
        });
    }

    /**
     * Shows separate link text while the address stays the tooltip and click target; the delegated
     * constructor installs the mouse handling first.
     */
    public LinkLabel(String _text, String _url) {
        this(_url);
        setText(_text);
        setToolTipText(_url);
    }
}
