/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.SortCriterion (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 SortCriterion.
 */
package org.teleal.cling.support.model;

public class SortCriterion {

    private final org.jupnp.support.model.SortCriterion criterion;

    public SortCriterion(boolean ascending, String propertyName) {
        criterion = new org.jupnp.support.model.SortCriterion(ascending, propertyName);
    }

    public org.jupnp.support.model.SortCriterion getJupnpSortCriterion() {
        return criterion;
    }
}
