/*
 * A one-method interface, so a lambda can supply the write check, as MTCompleteModel.getEditState
 * does.
 */
package se.pelrabex.extensions.store;

public interface MTEditState {

    boolean hasWritePermission();
}
