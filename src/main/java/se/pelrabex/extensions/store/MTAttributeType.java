/*
 * An attribute kind, with its name and its data type, both kept as plain strings.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;

public class MTAttributeType implements Serializable {

    private String name;
    private String dataType;

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }
}
