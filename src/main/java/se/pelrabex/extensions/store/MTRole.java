/*
 * Holds a named role: the user names it covers and the repository privileges it grants.
 * MTUser.hasPrivileges grants a privilege when any role of the repository lists the user's name
 * and holds that privilege.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MTRole implements Serializable {

    private String title;
    private List<String> userNames = new ArrayList<>();
    /**
     * An EnumSet, so adding a privilege twice or removing one not held changes nothing.
     */
    private EnumSet<MTUserHeader.RepositoryPrivilege> privileges = EnumSet.noneOf(MTUserHeader.RepositoryPrivilege.class);

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public boolean hasPrivileges(MTUserHeader.RepositoryPrivilege privilege) {
        return privileges.contains(privilege);
    }

    public void addPrivilege(MTUserHeader.RepositoryPrivilege privilege) {
        privileges.add(privilege);
    }

    public void removePrivilege(MTUserHeader.RepositoryPrivilege privilege) {
        privileges.remove(privilege);
    }
}
