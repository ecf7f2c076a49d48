/*
 * One shared scope that holds no state, for walks that carry none; get() returns it.
 */
package apex.jorje.semantic.ast.visitor;

/**
 * A scope that carries nothing.
 */
public final class NoopScope implements Scope {
    private static final NoopScope INSTANCE = new NoopScope();

    private NoopScope() {
    }

    public static NoopScope get() {
        return INSTANCE;
    }
}
