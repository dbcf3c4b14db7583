/*
 * Builds, at construction, the list of revision-locked models in the symbol's workspace that show
 * the symbol. performOperation then unlocks the symbol and those models, appends the comment and
 * saves the repository through its store. The model list is fixed when the object is built, so a
 * model locked or added later stays locked.
 */
package se.pelrabex.extensions.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a revision-locked symbol back into work: unlocks it and the
 * revision-locked models that hold it.
 */
public class MTRevisionOperation {

    private final MTCompleteSymbol symbol;
    private final List<MTModelHeader> models = new ArrayList<>();

    MTRevisionOperation(MTCompleteSymbol symbol) {
        this.symbol = symbol;
        for (MTCompleteModel model : symbol.getWorkspace().getModels()) {
            // Matches the vertex's symbol by identity and looks only at visible vertices.
            if (model.isRevisionLocked() && model.getVisibleVertices().stream().anyMatch(v -> v.getSymbol() == symbol)) {
                models.add(model);
            }
        }
    }

    public boolean hasLocks() {
        return symbol.isRevisionLocked() || !models.isEmpty();
    }

    public List<MTModelHeader> getModels() {
        return models;
    }

    public void performOperation(String comment) {
        symbol.setRevisionLocked(false);
        for (MTModelHeader model : models) {
            model.setRevisionLocked(false);
        }
        // The comment is appended whether or not anything was locked.
        symbol.getRevisionComments().add(comment);
        MTRepository repository = symbol.getWorkspace().getRepository();
        repository.getStore().saveRepository(repository);
    }
}
