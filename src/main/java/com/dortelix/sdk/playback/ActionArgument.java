/*
 * Mutable record of one action argument, copied field by field into Argument.
 */
package com.dortelix.sdk.playback;

public final class ActionArgument {
    public String name;
    public Argument.Direction direction;
    public boolean retval;
    public String relatedStateVariable;
}
