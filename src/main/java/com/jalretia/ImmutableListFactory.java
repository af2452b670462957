/*
 * Copies each array element into a fresh list sized to the array, then wraps it read-only. A null
 * element or a null array throws NullPointerException before any list is returned, and later
 * changes to the array do not reach the list.
 */
package com.jalretia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Builds unmodifiable lists from arrays, rejecting null elements.
 */
public abstract class ImmutableListFactory {
    public static List toUnmodifiableList(final Object[] toBeList) {
        final List listBuffer = new ArrayList(toBeList.length);
        for (Object bufferOfList : toBeList) {
            Objects.requireNonNull(bufferOfList);
            listBuffer.add(bufferOfList);
        }
        return Collections.unmodifiableList(listBuffer);
    }
}
