/*
 * Callbacks for language events: one added, edited or removed, and a change from one language to
 * another.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTLanguage;

public interface MTLanguageListener {

    void languageAdded(MTLanguage language);

    void languageEdited(MTLanguage language);

    void languageRemoved(MTLanguage language);

    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
