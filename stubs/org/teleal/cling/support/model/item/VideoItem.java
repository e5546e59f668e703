/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.item.VideoItem (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 VideoItem (object.item.videoItem and its kinds, e.g. movie).
 */
package org.teleal.cling.support.model.item;

public class VideoItem extends Item {

    public VideoItem(org.jupnp.support.model.item.VideoItem item) {
        super(item);
    }
}
