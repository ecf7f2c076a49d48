/*
 * Models an anonymous block as a compilation with its own TypeInfo, built from the source file and
 * unit, and with the unit's location. Traversal pushes the node on the scope, lets the visitor see
 * only this node through visit and visitEnd, and then pops it. Emitting writes a class file with
 * no annotations and no members.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Location;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * AST node for anonymous code (a run of statements), as a type named "anonymous". Its statements
 * are not modelled, so it has no member nodes and nothing to validate.
 */
public class AnonymousClass extends Compilation {
    private final Location loc;
    private final TypeInfo anonymousType;

    public AnonymousClass(SourceFile source, CompilationUnit.AnonymousBlockUnit unit) {
        this.loc = unit.loc;
        // The type is built once here, so getDefiningType and toString refer to the same object on
        // every call.
        this.anonymousType = StandardTypeInfoImpl.builder().setViaSource(source, null, unit).build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            // The return value of visit is ignored because there are no children to descend into.
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        } finally {
            // Popping in finally keeps the scope stack balanced even when the visitor throws.
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public void emit(Emitter emitter) {
        // Passing null modifiers makes emitType skip the annotation step, and the empty member
        // list emits nothing, yet emitType still sets the output.
        emitType(emitter, null, List.of());
    }

    @Override
    public TypeInfo getDefiningType() {
        return anonymousType;
    }

    /**
     * The whole source.
     */
    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public String toString() {
        return anonymousType.toString();
    }
}
