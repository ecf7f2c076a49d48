package apex.jorje.semantic.ast.member.bridge;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * The place for the bridge methods of a type. The compiler generates no methods, so this node is
 * empty: it visits, validates and emits nothing.
 */
public class BridgeMethodCreator extends AstNode {

    public BridgeMethodCreator(AstNode parent) {
        super(parent);
    }

    /**
     * Unlike other nodes, this one calls neither visit nor visitEnd, so visitors never see it.
     */
    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public void emit(Emitter emitter) {
    }
}
