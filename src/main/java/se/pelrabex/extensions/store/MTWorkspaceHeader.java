/*
 * Holds a workspace's ID, title, lock flag, models and symbols. After link it points back to its
 * repository and links each of its symbols and models to itself.
 */
package se.pelrabex.extensions.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MTWorkspaceHeader implements Serializable {

    private String id;
    private String title;
    private boolean locked;
    private List<MTCompleteModel> models = new ArrayList<>();
    private List<MTCompleteSymbol> symbols = new ArrayList<>();
    /**
     * Transient, so it is null after deserialization until link is called.
     */
    private transient MTRepository repository;

    public String getID() {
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

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public List<MTCompleteModel> getModels() {
        return models;
    }

    public MTRepository getRepository() {
        return repository;
    }

    /**
     * Linear search by ID; returns null when no symbol matches.
     */
    MTCompleteSymbol getSymbol(String id) {
        for (MTCompleteSymbol symbol : symbols) {
            if (symbol.getID().equals(id)) {
                return symbol;
            }
        }
        return null;
    }

    void link(MTRepository repository) {
        // The back-reference is set before the symbols and models are linked.
        this.repository = repository;
        for (MTCompleteSymbol symbol : symbols) {
            symbol.link(this);
        }
        for (MTCompleteModel model : models) {
            model.link(this);
        }
    }
}
