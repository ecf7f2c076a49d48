package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * The modifiers of a type or field as a node, so that visitors see them. Emitting writes the
 * annotations to the emitter's current annotation target.
 */
public class ModifierNode extends AstNode {
    private final ModifierGroup modifiers;

    public ModifierNode(AstNode parent, ModifierGroup modifiers) {
        super(parent);
        this.modifiers = modifiers;
    }

    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    /**
     * Nothing to check: the parser accepts only known keywords, and the top-level visibility rule
     * belongs to the type.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public void emit(Emitter emitter) {
        emitter.getAnnotationVisitor().emit(modifiers);
    }

    @Override
    public String toString() {
        return modifiers.toString();
    }
}
