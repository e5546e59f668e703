/*
 * Serializable two-value holder; the constructor sets only second, leaving first null.
 */
package com.dortelix.sdk.playback;

import java.io.Serializable;

public final class Pair<O1,O2> implements Serializable {
    public O1 first = null;
    public O2 second;

    public Pair(O2 second) {
        this.second = second;
    }
}
