/*
 * A DefaultTreeCellRenderer subclass that adds no behavior of its own.
 */
package se.pelrabex.mt.ui.renderers;

import javax.swing.tree.DefaultTreeCellRenderer;

public class UITreeCellRenderer extends DefaultTreeCellRenderer {
}
