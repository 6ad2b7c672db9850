package com.lorleria.jcap;

/**
 * Implemented by dialogs so they can all be dismissed the same way.
 */
public interface Closable {
    /**
     * Closes the window.
     */
    public void closeWindow();
}
