/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.item.MusicTrack (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 MusicTrack (object.item.audioItem.musicTrack).
 */
package org.teleal.cling.support.model.item;

public class MusicTrack extends Item {

    public MusicTrack(org.jupnp.support.model.item.MusicTrack item) {
        super(item);
    }
}
