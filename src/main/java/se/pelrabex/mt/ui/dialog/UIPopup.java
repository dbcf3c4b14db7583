/*
 * Showing the popup resets a closed flag; close reports a confirm or a cancel, and with
 * hideOnFocusLost a loss of focus closes the window and reports a hide. The flag stops a window
 * already closed through close from also reporting a hide when disposal takes its focus.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * An undecorated window shown beside a point of a component. Its arrow
 * direction says where that point lies: TOP puts the popup below it, LEFT to
 * its right; without one the popup stands above it.
 */
public class UIPopup extends JDialog {

    private ShapeTools.Direction arrowDirection;
    private boolean closed;

    public UIPopup(Window parent, boolean modal, boolean hideOnFocusLost) {
        super(parent, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setUndecorated(true);
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEtchedBorder());
        // Only popups built with hideOnFocusLost close themselves when focus goes elsewhere.
        if (hideOnFocusLost) {
            addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent e) {
                    if (!closed) {
                        closed = true;
                        dispose();
                        onHide();
                    }
                }
            });
        }
    }

    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        arrowDirection = direction;
    }

    /**
     * Packs first so the height used below is known. With height 80 and a screen point at y 300,
     * LEFT puts the top at 260, TOP at 300 and any other direction at 220. A modal popup blocks in
     * setVisible until it is closed.
     */
    public void show(Component c, int x, int y) {
        pack();
        Point p = new Point(x, y);
        SwingUtilities.convertPointToScreen(p, c);
        if (arrowDirection == ShapeTools.Direction.LEFT) {
            p.translate(0, -getHeight() / 2);
        } else if (arrowDirection != ShapeTools.Direction.TOP) {
            p.translate(0, -getHeight());
        }
        setLocation(p);
        // Cleared before showing so a later focus loss can close the popup again.
        closed = false;
        setVisible(true);
    }

    public void close(boolean confirmed) {
        // Set before dispose so the focus listener does not also call onHide.
        closed = true;
        dispose();
        if (confirmed) {
            onConfirm();
        } else {
            onCancel();
        }
    }

    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }
}
