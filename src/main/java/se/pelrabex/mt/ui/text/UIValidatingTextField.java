package se.pelrabex.mt.ui.text;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * A text field whose isInputValid() tells whether its input is valid; it fires
 * "valid" when that changes.
 */
public abstract class UIValidatingTextField extends JTextField {

    private boolean valid;

    public UIValidatingTextField() {
        getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // The field starts false whatever the initial text is, so the first change event
                // may report false to true without any earlier false event.
                boolean old = valid;
                valid = validateInput();
                // Swing fires only when old and new differ, so listeners hear only real flips of
                // validity.
                firePropertyChange("valid", old, valid);
            }
        });
    }

    protected abstract boolean validateInput();

    public boolean isInputValid() {
        // Validates afresh rather than reading the cached field, so the answer holds even before
        // any document change.
        return validateInput();
    }
}
