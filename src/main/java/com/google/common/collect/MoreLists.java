package com.google.common.collect;

/**
 * List helpers of the project's own; Guava has no such class.
 */
public final class MoreLists {
    private MoreLists() {
    }

    @SafeVarargs
    public static <T> ImmutableList<T> asImmutableList(T... items) {
        // Copies the items; a null element makes ImmutableList throw.
        return ImmutableList.copyOf(items);
    }
}
