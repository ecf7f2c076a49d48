package apex.jorje.semantic.compiler;

import java.util.Objects;

/**
 * A namespace prefix, compared ignoring case. The empty namespace has an empty global name.
 */
public final class Namespace {
    private final String global;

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
    public boolean equals(Object o) {
        return o instanceof Namespace && ((Namespace) o).global.equalsIgnoreCase(global);
    }

    @Override
    public int hashCode() {
        return Objects.hash(global.toLowerCase());
    }

    @Override
    public String toString() {
        return global;
    }
}
