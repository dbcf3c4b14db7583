/*
 * Loads the image once at construction and paints it at its natural size. Without an image it
 * paints a light gray 16-pixel outline and reports a size of 16x16.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Paints the image at a URL; where the URL is null or unreadable it is a
 * blank placeholder, an empty 16x16 frame.
 */
public class HiDpiIcon implements Icon {

    private static final int PLACEHOLDER_SIZE = 16;

    private Image image;

    public HiDpiIcon(URL url) {
        if (url != null) {
            try {
                // ImageIO.read also returns null when no reader supports the format, which falls
                // back to the placeholder as well.
                image = ImageIO.read(url);
            } catch (IOException e) {
                image = null;
            }
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, null);
        } else {
            g.setColor(Color.LIGHT_GRAY);
            // drawRect covers its width plus one pixel, so 15 keeps the outline inside 16 pixels.
            g.drawRect(x, y, PLACEHOLDER_SIZE - 1, PLACEHOLDER_SIZE - 1);
        }
    }

    @Override
    public int getIconWidth() {
        return image != null ? image.getWidth(null) : PLACEHOLDER_SIZE;
    }

    @Override
    public int getIconHeight() {
        return image != null ? image.getHeight(null) : PLACEHOLDER_SIZE;
    }
}
