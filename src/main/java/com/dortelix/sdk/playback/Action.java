/*
 * Mutable record of one service action, holding its name and ordered arguments, which it converts
 * into Argument objects.
 */
package com.dortelix.sdk.playback;

import java.util.ArrayList;
import java.util.List;

public final class Action {
    public String name;
    public List<ActionArgument> arguments = new ArrayList<ActionArgument>();

    /**
     * The output keeps list order, and an empty list gives a zero-length array.
     */
    public final Argument[] toArgumentArray() {
        Argument[] array = new Argument[this.arguments.size()];
        int i = 0;
        for (ActionArgument arg : this.arguments) {
            array[i] = new Argument(arg.name, arg.relatedStateVariable, arg.direction, arg.retval);
            i++;
        }
        return array;
    }
}
