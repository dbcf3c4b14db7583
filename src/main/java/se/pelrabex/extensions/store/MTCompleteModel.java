/*
 * A model with its placed vertices and a workspace back-reference that serialization skips. link
 * must run after loading: it sets the workspace and joins each vertex to the symbol the workspace
 * finds by the vertex's symbol ID.
 */
package se.pelrabex.extensions.store;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class MTCompleteModel extends MTModelHeader {

    private List<MTCompleteVertex> vertices = new ArrayList<>();
    private transient MTWorkspaceHeader workspace;

    public MTWorkspaceHeader getWorkspace() {
        return workspace;
    }

    /**
     * @return the topmost vertex at p that is not excluded, or null
     */
    public MTCompleteVertex getVertex(Point p, boolean deep, List<MTCompleteVertex> exclude) {
        // Searches from the end of the list, so later vertices win: if vertices 0 and 1 both
        // contain p, vertex 1 is returned unless it is excluded. The exclude list must not be
        // null.
        for (int i = vertices.size() - 1; i >= 0; i--) {
            MTCompleteVertex vertex = vertices.get(i);
            if (!exclude.contains(vertex) && vertex.getBounds().contains(p)) {
                return vertex;
            }
        }
        return null;
    }

    public List<MTCompleteVertex> getVisibleVertices() {
        // Returns the live list, not a copy.
        return vertices;
    }

    public MTEditState getEditState() {
        MTRepository repository = workspace.getRepository();
        MTUser user = repository.getStore().getCurrentUser();
        // Repository and user are fixed when the state is made, but the lock and membership are
        // checked on each hasWritePermission call. Admins, or users named in the repository, may
        // write an unlocked workspace.
        return () -> !workspace.isLocked()
                && (user.isAdmin() || repository.getUserNames().contains(user.getUserName()));
    }

    void link(MTWorkspaceHeader workspace) {
        this.workspace = workspace;
        for (MTCompleteVertex vertex : vertices) {
            vertex.link(this, workspace.getSymbol(vertex.getSymbolID()));
        }
    }
}
