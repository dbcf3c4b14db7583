/*
 * A value paired with its attribute type.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;

public class MTAttribute implements Serializable {

    private MTAttributeType type;
    private String value;

    public MTAttributeType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * True for a null value as well as for an empty string.
     */
    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }
}
