/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.DIDLContent (Cling is served by no
 * registry). Wraps the DIDL-Lite content that jUPnP 3.0.4 parsed; video items and music tracks
 * come out as VideoItem and MusicTrack.
 */
package org.teleal.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.model.item.VideoItem;

/**
 * Item kinds other than video items and music tracks come out as plain Item, while Cling keeps
 * each DIDL class's own type.
 */
public class DIDLContent {

    private final org.jupnp.support.model.DIDLContent didl;

    public DIDLContent(org.jupnp.support.model.DIDLContent didl) {
        this.didl = didl;
    }

    public List<Container> getContainers() {
        List<Container> containers = new ArrayList<Container>();
        for (org.jupnp.support.model.container.Container container : didl.getContainers()) {
            containers.add(new Container(container));
        }
        return containers;
    }

    public List<Item> getItems() {
        List<Item> items = new ArrayList<Item>();
        for (org.jupnp.support.model.item.Item item : didl.getItems()) {
            if (item instanceof org.jupnp.support.model.item.VideoItem) {
                items.add(new VideoItem((org.jupnp.support.model.item.VideoItem) item));
            } else if (item instanceof org.jupnp.support.model.item.MusicTrack) {
                items.add(new MusicTrack((org.jupnp.support.model.item.MusicTrack) item));
            } else {
                items.add(new Item(item));
            }
        }
        return items;
    }
}
