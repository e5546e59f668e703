/*
 * Final class with no members, so it holds no state and no behaviour.
 */
package com.dortelix.sdk.playback;

public final class Utils2 {
}
