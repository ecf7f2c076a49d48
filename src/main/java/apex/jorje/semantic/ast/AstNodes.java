package apex.jorje.semantic.ast;

import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A holder of static helpers that is not instantiated.
 */
public final class AstNodes {
    private AstNodes() {
    }

    /**
     * Null-safe: a null node (e.g. the missing parent of a top-level type) has no defining type.
     */
    public static TypeInfo getDefiningType(AstNode node) {
        return node == null ? null : node.getDefiningType();
    }
}
