/*
 * Reports a throwable. It always logs it at SEVERE with its stack trace, then prints the localized
 * title and the throwable to standard error in command-line mode or when headless, and otherwise
 * shows an error dialog.
 */
package galvovan.util;

import galvovan.language.Babel;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExceptionHandler {

    public static void show(Throwable t) {
        Logger.getLogger(ExceptionHandler.class.getName()).log(Level.SEVERE, t.getMessage(), t);
        String title = Babel.getInstance().getLanguageBundle().getString("ExceptionHandler.title");
        if (Boolean.getBoolean("se.pelrabex.commandline") || GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + t);
        } else {
            // invokeLater lets this be called from any thread; String.valueOf turns a null message
            // into the text "null".
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, String.valueOf(t.getMessage()), title,
                    JOptionPane.ERROR_MESSAGE));
        }
    }

    /**
     * Static methods only; no instances.
     */
    private ExceptionHandler() {
    }
}
