/*
 * The identifying part of a repository: its ID, title, folder path and whether it is a template.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;

public class MTRepositoryHeader implements Serializable {

    private String id;
    private String title;
    /**
     * Starts as empty so a new header sits at the top folder instead of holding null.
     */
    private String folder = "";
    private boolean template;

    public String getID() {
        // ServerUsersModel.addUsers matches repositories by this ID with equals.
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the folder path, folders separated by "/", "" at the top
     */
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
