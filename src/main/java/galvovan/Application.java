/*
 * Holds the application's fixed version, plus the main window and shell that runGUI creates.
 * runGUI installs a custom URL handler factory, then on the Swing event thread builds the frame
 * titled with the version, the shell on that frame, and a Help menu with one action per document
 * type. It then shows the frame and, if needed, the release notes.
 */
package galvovan;

import galvovan.language.Babel;
import galvovan.url.CustomURLStreamHandlerFactory;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.releasenotes.ReleaseNotesDialog;
import se.pelrabex.mt.tools.Version;

public class Application {

    /**
     * Platform flags come from the os.name prefix, read once when the class loads.
     */
    public static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");
    public static final boolean MAC_OS_X = System.getProperty("os.name").startsWith("Mac");

    private static final Version VERSION = Version.valueOf("5.3.0");

    private static JFrame mainFrame;
    private static ShellImpl shell;

    public static Version getVersion() {
        return VERSION;
    }

    public static String getVersionName() {
        return VERSION.toString();
    }

    public static JFrame getMainFrame() {
        return mainFrame;
    }

    public static ShellImpl getShell() {
        return shell;
    }

    public static void runGUI() throws InterruptedException, InvocationTargetException {
        // The JVM accepts a URL stream handler factory only once, so runGUI can run at most once
        // per process.
        URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        // invokeAndWait blocks until the frame is built, so mainFrame and shell are set when
        // runGUI returns; before that both getters return null.
        SwingUtilities.invokeAndWait(() -> {
            ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
            mainFrame = new JFrame(String.format(langBundle.getString("Application.title"), getVersionName()));
            mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            mainFrame.setJMenuBar(new JMenuBar());
            shell = new ShellImpl(mainFrame);
            JMenu help = new JMenu(langBundle.getString("Application.help"));
            for (AppDocuments.AppDocType type : AppDocuments.AppDocType.values()) {
                help.add(AppDocuments.getOpenDocAction(type));
            }
            mainFrame.getJMenuBar().add(help);
            mainFrame.setSize(1200, 800);
            mainFrame.setLocationRelativeTo(null);
            mainFrame.setVisible(true);
            ReleaseNotesDialog.showIfNeeded(mainFrame);
        });
    }

    private Application() {
    }
}
