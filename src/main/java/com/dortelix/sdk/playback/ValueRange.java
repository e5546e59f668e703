/*
 * Numeric range record that defaults to 0 through Long.MAX_VALUE, step 1.
 */
package com.dortelix.sdk.playback;

public final class ValueRange {
    public Long maximum = Long.MAX_VALUE;
    public Long minimum = 0L;
    public Long step = 1L;
}
