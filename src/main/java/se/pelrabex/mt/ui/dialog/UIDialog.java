/*
 * A JDialog that only passes its parent frame and modality through.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Frame;

import javax.swing.JDialog;

public class UIDialog extends JDialog {

    public UIDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }
}
