/*
 * Package-private enum listing two constants, M3U and M3U8, with no behaviour.
 */
package com.dortelix.sdk.playback;

enum Mute {
    M3U,
    M3U8
}
