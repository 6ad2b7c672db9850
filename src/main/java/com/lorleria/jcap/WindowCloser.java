package com.lorleria.jcap;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * This class implements the feature that allows a user to close a dialog window by pressing the Escape key.<br> 
 *
 */
public class WindowCloser {
	
	private Closable toBeClosed = null;
	private JRootPane rootPane = null;
	
	/**
	 * The same name links all three input maps to the one action map entry, so adding and removing
	 * must use this constant.
	 */
	private static final String ACTION_ID = "escape";
	private static final KeyStroke ESC_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	
	/**
	 * Either argument may be null. With a null root pane, registering and unregistering do
	 * nothing.
	 */
	private WindowCloser(Closable cl, JRootPane rp) {
		toBeClosed = cl;
		rootPane = rp;
	}
	
	/**
	 * Creates a new WindowCloser instance and registers it for closing the given object.
	 * @param cl The object to close.
	 * @param rp The Swing JRootPane object that gives the ability to close the window.
	 * @return The WindowCloser object.
	 */
	public static WindowCloser registerForClosingOnEscapeKey(Closable cl, JRootPane rp) {
		WindowCloser cw = new WindowCloser(cl, rp);
		cw.registerKeyEvents();
		return cw;
	}
	
	/**
	 * To be called when the WindowCloser is not necessary any longer. The given Closable object will be detached
	 * and the Escape key listener removed.
	 */
	public void unregisterForClosingOnEscapeKey() {
		unregisterKeyEvents();
	}
	
	private void registerKeyEvents() {
		if (rootPane != null) {
			// Escape is bound under all three focus conditions, so it closes the window wherever
			// focus sits inside the root pane.
			registerKeystroke(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			registerKeystroke(JComponent.WHEN_FOCUSED);
			registerKeystroke(JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			ActionMap aMap = rootPane.getActionMap();
			// This action is invoked by the bound name and calls closeWindow. It is skipped when
			// no Closable was given.
			aMap.put(ACTION_ID, new AbstractAction() {
										public void actionPerformed(ActionEvent e) {
											if (toBeClosed != null) {
												toBeClosed.closeWindow();
											}
										}
									}
			);
		}
	}
	
	private void unregisterKeyEvents() {
		if (rootPane != null) {
			unregisterKeystroke(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			unregisterKeystroke(JComponent.WHEN_FOCUSED);
			unregisterKeystroke(JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			ActionMap aMap = rootPane.getActionMap();
			aMap.remove(ACTION_ID);
		}
	}
	
	private void registerKeystroke(int i) {
		InputMap iMap = rootPane.getInputMap(i);
		iMap.put(ESC_KEY, ACTION_ID);
	}
	
	private void unregisterKeystroke(int i) {
		InputMap iMap = rootPane.getInputMap(i);
		iMap.remove(ESC_KEY);
	}
	
}
