/*
 * Adds a password, per-repository default permissions and the store the user came through to the
 * user header. It decides repository privileges from admin status and roles.
 */
package se.pelrabex.extensions.store;

import java.util.HashMap;
import java.util.Map;

public class MTUser extends MTUserHeader {

    /**
     * The permission that other users get on content this user creates.
     */
    public enum Permission {
        NONE,
        READ,
        WRITE
    }

    private String password;
    private Map<String, Permission> defaultPermissions = new HashMap<>();
    /**
     * Transient, so it is not sent to or from the server; MTStore.getUsers sets it.
     */
    private transient MTStore store;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A repository with no stored entry gives WRITE.
     */
    public Permission getDefaultPermissions(String repositoryID) {
        return defaultPermissions.getOrDefault(repositoryID, Permission.WRITE);
    }

    public void setDefaultPermissions(String repositoryID, Permission permission) {
        defaultPermissions.put(repositoryID, permission);
    }

    public MTStore getStore() {
        return store;
    }

    void setStore(MTStore store) {
        this.store = store;
    }

    /**
     * Admins pass every check. Any other user needs a role in the repository whose user names
     * contain theirs by equals and that grants the privilege.
     */
    public boolean hasPrivileges(MTRepository repository, RepositoryPrivilege privilege) {
        if (isAdmin()) {
            return true;
        }
        for (MTRole role : repository.getRoles()) {
            if (role.getUserNames().contains(getUserName()) && role.hasPrivileges(privilege)) {
                return true;
            }
        }
        return false;
    }
}
