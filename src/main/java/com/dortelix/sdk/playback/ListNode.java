/*
 * A package-private singly linked node holding an index, a value and the next node.
 */
package com.dortelix.sdk.playback;

final class ListNode
    {
        int index;
        Object value;
        ListNode next;
    }
