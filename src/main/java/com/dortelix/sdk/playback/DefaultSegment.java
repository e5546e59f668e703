/*
 * An empty final subclass of VoidType that adds no members.
 */
package com.dortelix.sdk.playback;

public final class DefaultSegment extends VoidType
    {

    }
