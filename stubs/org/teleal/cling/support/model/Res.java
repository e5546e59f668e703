/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.Res (Cling is served by no registry).
 * Wraps a jUPnP 3.0.4 Res, one resource (URL) of a DIDL object.
 */
package org.teleal.cling.support.model;

public class Res {

    private final org.jupnp.support.model.Res res;

    public Res(org.jupnp.support.model.Res res) {
        this.res = res;
    }

    /**
     * The resource's URL.
     */
    public String getValue() {
        return res.getValue();
    }
}
