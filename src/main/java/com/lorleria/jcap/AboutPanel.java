/*
 * Builds a modal About dialog that lists the version, two homepage links and a contact link in a
 * titled text block, with a Close button underneath. The Close button and the Escape key
 * registration both lead to closeWindow, which stores the dialog's bounds before disposing of it.
 */
package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutPanel extends JDialog implements Closable {
    private JPanel textBlock = new JPanel();
    private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

    
    public AboutPanel(JFrame parent) {
        // Passing true makes the dialog modal, so the parent frame gets no input while it is open.
        super(parent, true);
        
        // Each label is added with a constraint string ("left", "br left", "p left") that
        // RiverLayout reads to place it in the text block.
        textBlock.setLayout(new RiverLayout());
        textBlock.setBorder(BorderFactory.createTitledBorder("About"));
        // The version text is read once, when the dialog is constructed.
        textBlock.add("left", new JLabel("JCapPM version " + JCap.getVersion()));
        textBlock.add("p left", new JLabel("JCapPM is my enhancement of JCap"));
        textBlock.add("br left", new JLabel("For more details about JCap please visit:"));
        // LinkLabel takes the text to show and the target URI separately.
        textBlock.add("br left", new LinkLabel("JCap homepage", "http://jcap-home.example/jcap/"));
        textBlock.add("p left", new JLabel("For more details about JCapPM please visit:"));
        textBlock.add("br left", new LinkLabel("JCapPM homepage", "http://jcappm-home.example/JCapPM/"));
        textBlock.add("br left", new JLabel("You can contact me by e-mail:"));
        textBlock.add("br left", new LinkLabel("author@mail.example", "mailto:author@mail.example"));
        textBlock.add("p left", new JLabel("JCap and JCapPM are free Software without any "));
        textBlock.add("br left", new JLabel("warranty and may be used and distributed freely."));
        
        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    closeWindow();
                }
            }
        );
        buttonPanel.add(btnClose);
        
        // register for closing on escape key press
        WindowCloser.registerForClosingOnEscapeKey(this, this.getRootPane());
        
        // The text block takes the top of a BorderLayout and the button row the bottom, so any
        // extra height falls between them.
        getContentPane().setLayout(new BorderLayout());

        setTitle("About");
        getContentPane().add(textBlock, BorderLayout.NORTH);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);        
        validate();
        setResizable(false);
    }
    
    
    /**
     * Closes the window.
     */
    public void closeWindow() {
        // The bounds are read before dispose(), under the same keys each time, so the next About
        // dialog can be placed where this one was.
        Util.saveWindowPosition("PosMapAboutX", "PosMapAboutY", this.getBounds());
        dispose();
    }
}
