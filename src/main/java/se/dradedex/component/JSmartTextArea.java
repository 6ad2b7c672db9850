package se.dradedex.component;

import javax.swing.JTextArea;

/**
 * A JTextArea with undo, redo, keyboard shortcuts and a right-click edit menu.
 */
public class JSmartTextArea extends JTextArea {
	public JSmartTextArea() {
		super();
		new JSmartTextComponentSupport(this);
	}
}
