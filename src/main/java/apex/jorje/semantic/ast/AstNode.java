package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A node of the semantic tree. A node without a location or type of its own (a member, the
 * modifiers) takes its parent's defining type; type nodes override both.
 */
public abstract class AstNode {
    /**
     * This is null for a root node, so a root must override getLoc and getDefiningType.
     */
    private final AstNode parent;

    protected AstNode() {
        this(null);
    }

    protected AstNode(AstNode parent) {
        this.parent = parent;
    }

    /**
     * Visits this node and then, when the visitor's visit returns true, its children.
     */
    public abstract <T extends Scope> void traverse(AstVisitor<T> visitor, T scope);

    public abstract void validate(SymbolResolver symbols, ValidationScope scope);

    public abstract void emit(Emitter emitter);

    /**
     * The location of the declared name; without one, the parent's.
     */
    public Location getLoc() {
        // Walks up to the nearest ancestor that overrides this.
        return parent.getLoc();
    }

    /**
     * The type that declares this node.
     */
    public TypeInfo getDefiningType() {
        // Resolved the same way, by the nearest overriding ancestor.
        return parent.getDefiningType();
    }
}
