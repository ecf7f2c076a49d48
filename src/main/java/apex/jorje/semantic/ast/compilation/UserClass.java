/*
 * Builds the node for a class declaration and drives the compiler passes over it. The constructor
 * makes the class's type info from the source, then its member nodes through UserClassMembers,
 * then a modifier node over that type's modifiers. Traversal and validation push this node onto
 * the scope, handle the modifiers and members, and pop the node again even on failure. Emission
 * hands the modifiers and the ordered members to emitType.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.ClassDecl;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.MoreObjects;

/**
 * AST node for a user-declared class, shaped like UserInterface. Its inner types are member
 * nodes: they are traversed, validated and emitted (each into its own class file) after its
 * methods.
 */
public class UserClass extends Compilation {
    private final Identifier name;
    private final TypeInfo classType;
    private final UserClassMembers members;
    private final ModifierNode modifiers;
    private final Location bodyLoc;

    public UserClass(Errors errors, SourceFile source, AstNode definingNode, CompilationUnit.ClassDeclUnit unit) {
        ClassDecl body = unit.body;
        this.name = body.name;
        // Assigned before the members are built, because they take this node as their parent and
        // inner types take it as their defining node.
        this.classType = StandardTypeInfoImpl.builder()
                .setViaSource(source, AstNodes.getDefiningType(definingNode), unit)
                .build();
        this.members = UserClassMembers.create(errors, source, this, body.members);
        this.modifiers = new ModifierNode(this, classType.getModifiers());
        this.bodyLoc = body.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The pop sits in the finally block, so the scope stays balanced even if a visitor throws.
        scope.push(this);
        try {
            // When visit returns false, the modifiers and members are skipped, but visitEnd still
            // runs.
            if (visitor.visit(this, scope)) {
                modifiers.traverse(visitor, scope);
                for (AstNode member : members.getAll()) {
                    member.traverse(visitor, scope);
                }
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // A name or top-level visibility error on this node skips all member and modifier
            // checks. Here the modifiers are checked after the members, although traversal visits
            // them first.
            if (CompilationUtil.validateType(this, name, IdentifierValidator.Type.CLASS, scope.getErrors())) {
                for (AstNode member : members.getAll()) {
                    member.validate(symbols, scope);
                }
                modifiers.validate(symbols, scope);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        emitType(emitter, modifiers, members.getAll());
    }

    @Override
    public TypeInfo getDefiningType() {
        return classType;
    }

    @Override
    public Location getLoc() {
        // Errors point at the class name, not at the whole declaration; the body span is kept
        // separately in bodyLoc.
        return name.getLoc();
    }

    public Location getBodyLoc() {
        return bodyLoc;
    }

    public ModifierNode getModifiers() {
        return modifiers;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("classType", classType)
                .add("members", members)
                .toString();
    }
}
