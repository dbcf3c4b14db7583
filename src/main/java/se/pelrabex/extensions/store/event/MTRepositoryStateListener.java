/*
 * Receives repository life-cycle calls from MTStore: repositoryOpened and then workspaceOpened on
 * open, and repositoryClosing before the store clears its state.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

public interface MTRepositoryStateListener {

    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    void workspaceOpened(MTWorkspaceHeader workspace);

    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);
}
