/*
 * Singleton giving the LangBundle resource bundle, looked up anew on each call for the default
 * locale.
 */
package galvovan.language;

import java.util.ResourceBundle;

public class Babel {

    private static final Babel INSTANCE = new Babel();

    public static Babel getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getLanguageBundle() {
        return ResourceBundle.getBundle("LangBundle");
    }

    private Babel() {
    }
}
