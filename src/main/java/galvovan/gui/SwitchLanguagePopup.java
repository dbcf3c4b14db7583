/*
 * Builds a popup with one radio button per language of the store and preselects the current one;
 * picking a button closes the popup, then sets that language on the store.
 */
package galvovan.gui;

import java.awt.Frame;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Lists the open repository's languages, the current one marked; choosing one
 * makes it current.
 */
public class SwitchLanguagePopup extends UIPopup {

    public SwitchLanguagePopup(Frame parent, MTStore store) {
        super(parent, false, true);
        JPanel list = new JPanel(new VerticalLayout());
        ButtonGroup group = new ButtonGroup();
        for (MTLanguage language : store.getCurrentLanguages()) {
            // The current language is matched by identity, not by equals.
            JRadioButton button = new JRadioButton(language.getTitle(), language == store.getCurrentLanguage());
            button.addActionListener(e -> {
                close(true);
                store.setCurrentLanguage(language);
            });
            group.add(button);
            list.add(button);
        }
        add(list);
    }
}
