package apex.jorje.semantic.compiler;

/**
 * A namespace prefix. The empty namespace has an empty global name.
 */
public final class Namespace {
    private final String global;

    /**
     * Package-private: other code goes through Namespaces.create, which maps null and empty to
     * EMPTY. global must not be null, or isEmpty throws.
     */
    Namespace(String global) {
        this.global = global;
    }

    public String getGlobal() {
        return global;
    }

    public boolean isEmpty() {
        return global.isEmpty();
    }

    @Override
    public String toString() {
        return global;
    }
}
