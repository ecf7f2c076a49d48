/*
 * Builds the node for a trigger, which has a name and a type but no member nodes. Traversal visits
 * only this node, validation checks only its name, and emission writes its type with no members.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * AST node for a trigger. Its body is not modelled, so it has no member nodes.
 */
public class UserTrigger extends Compilation {
    private final Identifier name;
    private final TypeInfo triggerType;

    public UserTrigger(SourceFile source, CompilationUnit.TriggerDeclUnit unit) {
        this.name = unit.body.name;
        // The defining type is null, since a trigger has no enclosing type here.
        this.triggerType = StandardTypeInfoImpl.builder().setViaSource(source, null, unit).build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            // The result of visit is ignored because there are no children to skip, and visitEnd
            // always follows.
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Unlike the other type nodes, this method pushes no scope and ignores the returned
        // validity, since nothing is validated after the name.
        CompilationUtil.validateType(this, name, IdentifierValidator.Type.TRIGGER, scope.getErrors());
    }

    @Override
    public void emit(Emitter emitter) {
        // Passes no modifier node and an empty member list.
        emitType(emitter, null, List.of());
    }

    @Override
    public TypeInfo getDefiningType() {
        return triggerType;
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    @Override
    public String toString() {
        return triggerType.toString();
    }
}
