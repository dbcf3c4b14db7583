/*
 * Holds a shared light gray border color for scroll panes.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

public class UIColorScheme {

    public static final Color PELRABEX_SCROLL_PANE_BORDER_COLOR = new Color(200, 200, 200);

    private UIColorScheme() {
    }
}
