/*
 * Keeps an ordered list of Property entries in a Vector. Callers can append entries, copy one
 * entry's fields into a Property they own, and compare two lists by name and value. Lookups scan
 * the list by name, so duplicate names may be stored but only the first match is ever found.
 */
package com.dortelix.sdk.playback;

import java.util.Vector;

public class PropertyList {

    Vector items = new Vector();

    /**
     * Copies name, namespace, flags, type, element type and value from the entry at index into the
     * given Property. An index outside the list makes elementAt throw.
     */
    public final void copyFrom(final int index, final Property property) {
        final Property clone = (Property) items.elementAt(index);
        property.name = clone.name;
        property.namespace = clone.namespace;
        property.flags = clone.flags;
        property.type = clone.type;
        property.elementType = clone.elementType;
        property.value = clone.getValue();
    }


    /**
     * Returns the position of the first entry whose name equals the given name, or null when none
     * does.
     */
    private Integer indexOfKey(final String name) {
        for (int ii = 0; ii < items.size(); ii++) {
            final Property property = (Property) items.elementAt(ii);
            if (name.equals(property.getName())) {
                return new Integer(ii);
            }
        }
        return null;
    }

    /**
     * Two lists match when their sizes agree and each entry here has a same-named entry in other
     * with an equal value, where null matches only null. Order is ignored, so [a=1, b=2] matches
     * [b=2, a=1].
     */
    protected final boolean sameAs(final PropertyList other) {
        int total = items.size();
        if (total != other.items.size()) {
            return false;
        }

        for (int ii = 0; ii < total; ii++) {
            final Property property = (Property) items.elementAt(ii);
            Object value = property.getValue();
            if (other.indexOfKey(property.getName()) == null) {
                return false;
            }

            Integer index = other.indexOfKey(property.getName());
            Object otherValue = null;
            if (index != null) {
                otherValue = ((Property) other.items.elementAt(index.intValue())).getValue();
            }
            if (value == null ? otherValue != null : !value.equals(otherValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The recorded type is the value's runtime class, or VoidType.TYPE for null; put("x", 5)
     * records Integer.
     */
    public final void put(final String name, final Object value) {
        final Property property = new Property();
        property.name = name;
        property.type = value == null ? VoidType.TYPE : value.getClass();
        property.value = value;
        add(property);
    }

    public final void add(final Property property) {
        items.addElement(property);
    }
}
