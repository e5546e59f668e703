/*
 * Stand-in for Cling 1.x's org.teleal.cling.support.model.BrowseFlag (Cling is served by no
 * registry). Browse passes it on to jUPnP 3.0.4's BrowseFlag of the same name.
 */
package org.teleal.cling.support.model;

public enum BrowseFlag {
    DIRECT_CHILDREN
}
