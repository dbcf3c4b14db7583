/*
 * Builds one Swing Action per bundled document, and each Action opens its file under the working
 * directory's doc folder with the desktop's default program. Each document's name, file and icon
 * are fixed when the enum constants are created, which reads the language bundle at that point. If
 * opening fails, a localized information dialog is shown over the window that owns the menu that
 * was clicked.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AppDocuments {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public enum AppDocType {
        /**
         * The user guide's file name comes from the language bundle, so each language can name its
         * own PDF. The license entry passes a null icon, so its Action has no SMALL_ICON.
         */
        USER_GUIDE(langBundle.getString("User_guide"), langBundle.getString("User_guide.pdf"), createIcon("question.png")),
        LICENSE_AGREEMENT(langBundle.getString("License_agreement"), "EULA.pdf", null),
        SYSTEM_REQUIREMENTS(langBundle.getString("System_Requirements"), "System requirements.pdf", createIcon("stopwatch2.png"));

        private Action action;


        AppDocType(String name, String docPath, Icon icon) {
            // The path is resolved once, when the constant is built, from user.dir. For example,
            // user.dir /opt/app gives /opt/app/doc/EULA.pdf.
            File file = new File(getDocsPath() + docPath);
            action = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Window w = null;
                    if(e.getSource() instanceof AbstractButton) {
                        // Walks from the menu item to its popup menu and then to the component
                        // that invoked the popup, so the error dialog gets that window as its
                        // parent. For a source that is not a button, w stays null.
                        w = SwingUtilities.getWindowAncestor(((JPopupMenu)((AbstractButton)e.getSource()).getParent()).getInvoker());
                    }
                    launchFile(file, w);
                }
            };
            action.putValue(Action.NAME, name );
            action.putValue(Action.SMALL_ICON, icon);
        }

        public Action getAction() {
            return action;
        }
    }

    private static void launchFile(File toOpen, Window w) {
        try {
            //TODO: also check if desktop is supported
            Desktop.getDesktop().open(toOpen);
        } catch (Throwable t) {
            // Any Throwable from getting the desktop or opening the file ends here, so the failure
            // is reported to the user and not thrown out of the event handler.
            JOptionPane.showMessageDialog(w, langBundle.getString("Could_not_open_file_in_default_program"),
            langBundle.getString("No_default_program_found"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Hands back the one Action held by the constant, so every menu that uses it shares the same
     * instance and its state.
     */
    public static Action getOpenDocAction(AppDocType type) {
        return type.getAction();
    }

    private static String getDocsPath() {
        return System.getProperty("user.dir") + "/doc/";
    }

    private static Icon createIcon(String name) {
        try {
            // new URL throws MalformedURLException when no handler is registered for the icon
            // protocol; the method then returns null and the Action shows no icon.
            return new HiDpiIcon(new URL("icon:t24/"+name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private AppDocuments() {
    }
}
