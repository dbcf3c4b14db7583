/*
 * A button that shows an animated 16x16 three-bar icon while loading and clears it afterwards.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Dimension;

import javax.swing.JButton;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * A button that shows a load icon while its work runs.
 */
public class UILoadButton extends JButton {

    private final UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);

    public void setLoading(boolean loading) {
        if (loading) {
            setIcon(loadIcon);
            // Also set as the disabled icon, so the animation shows while the button is disabled.
            setDisabledIcon(loadIcon);
            loadIcon.start(this);
        } else {
            loadIcon.stop();
            setIcon(null);
            setDisabledIcon(null);
        }
    }
}
