/*
 * Builds a URL from a string and returns null instead of throwing when the string is malformed.
 */
package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

public class URLS {

    public static URL createURL(String s) {
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private URLS() {
    }
}
