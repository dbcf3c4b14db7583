/*
 * A symbol's stored data: title, type, attributes, connected document IDs, extension documents per
 * provider, breakdown model UUIDs and revision comments. It also holds a workspace reference that
 * link sets after loading and serialization skips, and findBreakdownHeaders needs that link.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class MTCompleteSymbol implements Serializable {

    private String id;
    private String title;
    private MTSymbolType type;
    private boolean revisionLocked;
    private List<MTAttribute> attributes = new ArrayList<>();
    private List<String> connectedDocumentIDs = new ArrayList<>();
    private Map<String, List<String>> extensionDocuments = new HashMap<>();
    private List<String> breakdownUUIDs = new ArrayList<>();
    private List<String> revisionComments = new ArrayList<>();
    private transient MTWorkspaceHeader workspace;

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public MTSymbolType getType() {
        return type;
    }

    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    /**
     * Returns a new list of the matching attributes, so adding to it leaves the symbol unchanged.
     */
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> filter) {
        return attributes.stream().filter(filter).collect(Collectors.toList());
    }

    /**
     * Unlike getAttributes, this and the other list getters return the live lists.
     */
    public List<String> getConnectedDocumentIDs() {
        return connectedDocumentIDs;
    }

    public Collection<String> getExtensionDocumentProviders() {
        return extensionDocuments.keySet();
    }

    public List<String> getExtensionDocuments(String provider) {
        // HashMap.get gives null, not an empty list, for a provider that is not in the map.
        return extensionDocuments.get(provider);
    }

    public Collection<String> getBreakdownUUIDs() {
        return breakdownUUIDs;
    }

    public List<String> getRevisionComments() {
        return revisionComments;
    }

    /**
     * Keeps the workspace's models whose UUID is listed, in workspace order, e.g. UUIDs [m2] over
     * models m1, m2, m3 give [m2]. Listed UUIDs that match no model are dropped.
     */
    public List<MTModelHeader> findBreakdownHeaders() {
        List<MTModelHeader> models = new ArrayList<>();
        for (MTCompleteModel model : workspace.getModels()) {
            if (breakdownUUIDs.contains(model.getUUID())) {
                models.add(model);
            }
        }
        return models;
    }

    public MTRevisionOperation createRevision() {
        return new MTRevisionOperation(this);
    }

    MTWorkspaceHeader getWorkspace() {
        return workspace;
    }

    /**
     * Package-private, so only this package changes the lock.
     */
    void setRevisionLocked(boolean revisionLocked) {
        this.revisionLocked = revisionLocked;
    }

    void link(MTWorkspaceHeader workspace) {
        this.workspace = workspace;
    }
}
