/*
 * An AST node that holds only a parent, set through its Builder. Its traverse, validate, emit and
 * emitAnnotation do nothing, so visitors never reach it and it adds nothing to the class file.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * The place for what a type carries beyond its declared members. The compiler adds nothing, so
 * this node is empty.
 */
public class AdditionalInfo extends AstNode {

    /**
     * The defining node becomes the parent, and AstNode's getLoc and getDefiningType delegate to
     * it; if it is null, those calls throw NullPointerException.
     */
    private AdditionalInfo(AstNode definingNode) {
        super(definingNode);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The visitor is never called, so no pass can see or descend into this node.
     */
    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    public void emitAnnotation(Emitter emitter) {
    }

    @Override
    public void emit(Emitter emitter) {
    }

    public static final class Builder {
        private AstNode definingNode;

        /**
         * If this is never called, build passes a null parent.
         */
        public Builder setDefiningNode(AstNode definingNode) {
            this.definingNode = definingNode;
            return this;
        }

        public AdditionalInfo build() {
            return new AdditionalInfo(definingNode);
        }
    }
}
