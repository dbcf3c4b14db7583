/*
 * A model's UUID, title and revision-lock flag.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;

public class MTModelHeader implements Serializable {

    private String uuid;
    private String title;
    private boolean revisionLocked;

    public String getUUID() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    public void setRevisionLocked(boolean revisionLocked) {
        this.revisionLocked = revisionLocked;
    }

    /**
     * Returns the title, so the header appears as its title wherever it is turned into text, and
     * as null when no title is set.
     */
    @Override
    public String toString() {
        return title;
    }
}
