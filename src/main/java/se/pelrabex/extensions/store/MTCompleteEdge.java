/*
 * Declares one lookup, findBreakdownHeaders, returning a list of model headers.
 */
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTCompleteEdge {

    List<MTModelHeader> findBreakdownHeaders();
}
