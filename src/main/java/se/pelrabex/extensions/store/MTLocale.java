/*
 * A locale stored only as its code string.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;
import java.net.URL;

import se.pelrabex.mt.tools.URLS;

public class MTLocale implements Serializable {

    private String code;

    private MTLocale() {
    }

    MTLocale(String code) {
        this.code = code;
    }

    public URL getIconURL() {
        // Builds the icon URL from the code, e.g. code sv gives icon:flags/sv.png.
        return URLS.createURL("icon:flags/" + code + ".png");
    }
}
