/*
 * A language title paired with its locale, which is built from a locale code.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;

public class MTLanguage implements Serializable {

    private String title;
    private MTLocale locale;

    private MTLanguage() {
    }

    public MTLanguage(String title, String localeCode) {
        this.title = title;
        // Wraps the code in a new MTLocale, whose icon URL is built from that same code.
        this.locale = new MTLocale(localeCode);
    }

    public String getTitle() {
        return title;
    }

    public MTLocale getLocale() {
        return locale;
    }
}
