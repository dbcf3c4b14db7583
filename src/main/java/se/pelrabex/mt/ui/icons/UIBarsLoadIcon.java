/*
 * Paints bars of equal width separated by gaps of the same width. Their heights cycle each time a
 * Swing timer advances the frame and repaints the component given to start.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * An animated icon of bars that rise and fall while something loads.
 */
public class UIBarsLoadIcon implements Icon {

    private final Dimension size;
    private final int bars;
    private Timer timer;
    private int frame;

    public UIBarsLoadIcon(Dimension size, int bars) {
        this.size = size;
        this.bars = bars;
    }

    public void start(Component c) {
        // Stops any running timer first, so repeated starts never leave two timers running.
        stop();
        timer = new Timer(100, e -> {
            frame++;
            c.repaint();
        });
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Bars and gaps share the width: 16 pixels with 3 bars gives 16/5 = 3, so the bars sit at
        // x, x+6 and x+12.
        int width = size.width / (2 * bars - 1);
        g.setColor(Color.GRAY);
        for (int i = 0; i < bars; i++) {
            // Heights step from 1/bars of the height to the full height and are drawn up from the
            // bottom. At frame 0, with 16 pixels and 3 bars, they are 5, 10 and 16, and each frame
            // shifts the pattern by one bar.
            int height = size.height * (1 + (frame + i) % bars) / bars;
            g.fillRect(x + 2 * i * width, y + size.height - height, width, height);
        }
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }
}
