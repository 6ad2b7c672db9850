package com.lorleria.jcap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A JProgressPanel displays a progress bar to let the user
 * know about the progress of e.g. calculations and to obtain
 * this progress itself. So, let callers of longer calculations
 * implement <code>Interruptible</code> to be able to cancel
 * their calculations from here.
 */
public class JProgressPanel extends JFrame {
    private JProgressBar pBar;
    private ProgressBarThread pThread;
    private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JPanel mainBlock = new JPanel();
    private Interruptible caller;


    /**
     * Creates a new instance of <code>JProgressPanel</code>,
     * using the bounds of the parent window for a better locating.
     * @param parentBounds Bounds of the parent window
     * @param caller       Interruptible caller to be able to cancel
     * @param label        Label to explain what we are working on
     */
    public JProgressPanel(Rectangle parentBounds, Interruptible caller, String label) {
        super();
        // The range is fixed at 0 to 100, and updateBar closes the frame once a value reaches this
        // maximum.
        pBar = new JProgressBar(0, 100);
        this.caller = caller;

        getContentPane().setLayout(new BorderLayout());
        setTitle("Progress");
        setIconImage(new ImageIcon(this.getClass().getResource("/images/icon.gif")).getImage());
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        JButton btnClose = new JButton("Cancel");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancel();
            }
        });
        buttonPanel.add(btnClose);

        mainBlock.setLayout(new RiverLayout());
        mainBlock.add("br", new JLabel(label));
        mainBlock.add("br", pBar);

        getContentPane().add(mainBlock, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        validate();
        setResizable(false);
        pack();
        // The frame is packed and shown before it is moved, so getWidth() already holds the packed
        // width used for centring.
        setVisible(true);

        // With no parent bounds the frame keeps its default location. Example: for a parent at
        // x=100, width=800 and a frame width of 200, x is 100+400-100=400. The top edge sits a
        // quarter of the parent's height below the parent's top.
        if (parentBounds != null) {
            setLocation(parentBounds.x + parentBounds.width/2 - this.getWidth()/2,
                        parentBounds.y + parentBounds.height/4);
        }

        pThread = new ProgressBarThread(pBar);

        addWindowListener(new java.awt.event.WindowListener() {
            public void windowClosing(final java.awt.event.WindowEvent e) {
                // Closing with the title bar button also cancels the caller, the same as the
                // Cancel button.
                cancel();
            }
            public void windowClosed(final java.awt.event.WindowEvent e) {}
            public void windowOpened(final java.awt.event.WindowEvent e) {}
            public void windowIconified(java.awt.event.WindowEvent e)    {}
            public void windowDeiconified(java.awt.event.WindowEvent e)  {}
            public void windowActivated(java.awt.event.WindowEvent e)    {}
            public void windowDeactivated(java.awt.event.WindowEvent e)  {}
        });
    }


    /**
     * Updates the progress bar.
     * @param newValue New progress value between 0 and 100
     */
    public void updateBar(double newValue) {
        // The cast truncates, so 99.9 shows as 99. The close test below uses the untruncated
        // value.
        pBar.setValue((int)newValue);
        if (newValue >= pBar.getMaximum()) close();
    }

    /**
     * Closes the frame.
     */
    public void close() {
        // pThread is still null if close runs before the constructor has created it.
        if (pThread != null) pThread.cancel();
        setVisible(false);
        dispose();
    }

    /**
     * Cancels the progress.
     */
    private void cancel() {
        // Without a caller, only the frame closes.
        if (caller != null) caller.cancel();
        close();
    }
}
