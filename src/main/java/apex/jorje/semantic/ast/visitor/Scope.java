package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.AstNode;

/**
 * State that a traversal carries. Type nodes push themselves while their children are visited;
 * a scope that tracks nesting overrides push and pop.
 */
public interface Scope {
    /**
     * No-ops, so a scope that does not track nesting ignores them.
     */
    default void push(AstNode node) {
    }

    default void pop(AstNode node) {
    }
}
