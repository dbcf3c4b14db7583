/*
 * A repository's full content: member user names, groups, roles, workspaces, languages and images
 * by ID, plus a store reference that serialization skips. The getters return live collections,
 * which callers such as ServerUsersModel edit in place before saving.
 */
package se.pelrabex.extensions.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTRepository extends MTRepositoryHeader {

    private List<String> userNames = new ArrayList<>();
    private List<MTGroup> groups = new ArrayList<>();
    private List<MTRole> roles = new ArrayList<>();
    private List<MTWorkspaceHeader> workspaces = new ArrayList<>();
    private List<MTLanguage> languages = new ArrayList<>();
    private Map<String, byte[]> images = new HashMap<>();
    private transient MTStore store;

    public List<String> getUserNames() {
        return userNames;
    }

    public List<MTGroup> getGroups() {
        return groups;
    }

    public List<MTRole> getRoles() {
        return roles;
    }

    public List<MTWorkspaceHeader> getWorkspaces() {
        return workspaces;
    }

    public List<MTLanguage> getLanguages() {
        return languages;
    }

    /**
     * Keyed by the image ID that DbImageURLHandler takes from a URL path.
     */
    public Map<String, byte[]> getImages() {
        return images;
    }

    public MTStore getStore() {
        return store;
    }

    /**
     * Rebuilds the back-references that a load leaves out.
     */
    void link(MTStore store) {
        // The store is set before the workspaces are linked, so code that reaches the repository
        // through a workspace, such as MTCompleteModel.getEditState, finds the store.
        this.store = store;
        for (MTWorkspaceHeader workspace : workspaces) {
            workspace.link(this);
        }
    }
}
