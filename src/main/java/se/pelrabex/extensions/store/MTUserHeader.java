/*
 * Carries the serializable basics of a user (user name, full name, enabled and admin flags) and
 * the set of privileges a repository role can grant.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;

public class MTUserHeader implements Serializable {

    /**
     * Granted through MTRole and checked by MTUser.hasPrivileges, where an admin holds all of
     * them.
     */
    public enum RepositoryPrivilege {
        MANAGE_USERS,
        MANAGE_WORKFLOW,
        LANGUAGE_EDIT,
        MANAGE_LISTS,
        MANAGE_LAYERS,
        SNAPSHOT_CREATE,
        SNAPSHOT_LOCK,
        THROW_OUT,
        EXPORT_DATA,
        PUBLISH,
        MANAGE_FIELDS,
        LOCK_PREFIX,
        EDIT_APPROVED
    }

    private String userName;
    private String fullName;
    /**
     * A new user starts enabled and not admin.
     */
    private boolean enabled = true;
    private boolean admin;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
