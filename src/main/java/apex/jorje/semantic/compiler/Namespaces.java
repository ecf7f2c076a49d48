package apex.jorje.semantic.compiler;

public final class Namespaces {
    /**
     * Namespace has no equals, so every empty namespace shares this one instance.
     */
    public static final Namespace EMPTY = new Namespace("");

    private Namespaces() {
    }

    /**
     * A null or empty name gives EMPTY.
     */
    public static Namespace create(String global) {
        // A null or empty name never gives a new instance.
        return global == null || global.isEmpty() ? EMPTY : new Namespace(global);
    }
}
