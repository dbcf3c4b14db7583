/*
 * A runnable action with an ID, a key stroke, a runnable check and setters for enabled and
 * selected.
 */
package se.pelrabex.extensions.ui;

import javax.swing.KeyStroke;

public interface ShellAction extends Runnable {

    String getID();

    boolean isRunnable();

    void setEnabled(boolean state);

    void setSelected(boolean state);

    KeyStroke getKeyStroke();
}
