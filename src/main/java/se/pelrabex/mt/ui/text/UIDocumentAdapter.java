/*
 * Routes insert, remove and attribute-change notifications to one abstract onChange, so a subclass
 * reacts to any document edit in a single method.
 */
package se.pelrabex.mt.ui.text;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A DocumentListener that reports every kind of change to onChange.
 */
public abstract class UIDocumentAdapter implements DocumentListener {

    protected abstract void onChange(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange(e);
    }
}
