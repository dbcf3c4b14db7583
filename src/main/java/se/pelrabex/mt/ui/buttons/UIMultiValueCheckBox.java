/*
 * Keeps an indefinite flag beside the check box's selected state and paints a dash over the box
 * while the flag is set.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box that can also show INDEFINITE, for a value that differs
 * between the items it stands for; a click leaves INDEFINITE.
 */
public class UIMultiValueCheckBox extends JCheckBox {

    public enum State {
        SELECTED,
        UNSELECTED,
        INDEFINITE
    }

    private boolean indefinite;

    public UIMultiValueCheckBox(String text, State state) {
        super(text);
        setState(state);
        addActionListener(e -> {
            // Only action events clear the flag, and setSelected fires none. A click from
            // INDEFINITE, where selected is false, leaves the box SELECTED.
            indefinite = false;
            repaint();
        });
    }

    public State getState() {
        if (indefinite) {
            return State.INDEFINITE;
        }
        return isSelected() ? State.SELECTED : State.UNSELECTED;
    }

    public void setState(State state) {
        indefinite = state == State.INDEFINITE;
        setSelected(state == State.SELECTED);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Icon box = UIManager.getIcon("CheckBox.icon");
        if (indefinite && box != null) {
            int x = getInsets().left;
            int y = (getHeight() - box.getIconHeight()) / 2;
            g.setColor(getForeground());
            // Draws a 2-pixel dash across the middle of the box icon, 3 pixels in from each side.
            // With a 13x13 icon in a box 20 pixels high, y is 3 and the dash is 7 pixels wide at y
            // 8.
            g.fillRect(x + 3, y + box.getIconHeight() / 2 - 1, box.getIconWidth() - 6, 2);
        }
    }
}
