package apex.common.base;

/**
 * String helpers that Guava does not have.
 */
public final class MoreStrings {
    /**
     * Static helpers only; never instantiated.
     */
    private MoreStrings() {
    }

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
