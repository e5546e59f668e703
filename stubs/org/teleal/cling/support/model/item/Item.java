/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.item.Item (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 Item, a media object of a ContentDirectory.
 */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.Res;

public class Item {

    private final org.jupnp.support.model.item.Item item;

    public Item(org.jupnp.support.model.item.Item item) {
        this.item = item;
    }

    public String getId() {
        return item.getId();
    }

    public String getTitle() {
        return item.getTitle();
    }

    /**
     * The first resource, or null when the item has none.
     */
    public Res getFirstResource() {
        org.jupnp.support.model.Res res = item.getFirstResource();
        return res != null ? new Res(res) : null;
    }

    @Override
    public String toString() {
        return item.getTitle();
    }
}
