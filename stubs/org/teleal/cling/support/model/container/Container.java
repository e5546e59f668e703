/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.container.Container (Cling is served by
 * no registry). Wraps a jUPnP 3.0.4 Container, a folder of a ContentDirectory.
 */
package org.teleal.cling.support.model.container;

public class Container {

    private final org.jupnp.support.model.container.Container container;

    public Container(org.jupnp.support.model.container.Container container) {
        this.container = container;
    }

    public String getId() {
        return container.getId();
    }

    public String getTitle() {
        return container.getTitle();
    }

    @Override
    public String toString() {
        return container.getTitle();
    }
}
