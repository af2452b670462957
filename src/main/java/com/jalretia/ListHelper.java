package com.jalretia;

import java.util.List;

public abstract class ListHelper {
    /**
     * Returns an unmodifiable list holding the single given non-null item.
     */
    public static List singletonImmutableList(final Object item)   {
        // A null item throws NullPointerException from the factory's element check.
        return ImmutableListFactory.toUnmodifiableList(new Object[]{item});
    }
}
