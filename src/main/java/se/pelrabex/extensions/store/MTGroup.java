/*
 * A titled group of user names.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MTGroup implements Serializable {

    private String title;
    private List<String> userNames = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the live list: ServerUsersModel adds and removes names on it directly before saving
     * the repository.
     */
    public List<String> getUserNames() {
        return userNames;
    }
}
