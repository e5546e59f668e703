/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.BrowseResult (Cling is served by no
 * registry). Wraps the raw jUPnP 3.0.4 BrowseResult (DIDL text and counts) of a Browse call.
 */
package org.teleal.cling.support.model;

public class BrowseResult {

    private final org.jupnp.support.model.BrowseResult result;

    public BrowseResult(org.jupnp.support.model.BrowseResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return result != null ? result.getResult() : null;
    }
}
