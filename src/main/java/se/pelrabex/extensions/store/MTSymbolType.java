/*
 * Serializable symbol type whose identifier is readable only through getID.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;

public class MTSymbolType implements Serializable {

    private String id;

    public String getID() {
        return id;
    }
}
