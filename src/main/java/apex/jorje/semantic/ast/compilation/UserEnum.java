/*
 * Builds the node for an enum declaration, whose only members are its values. The constructor
 * creates the enum's type info, then one Field per value; each such Field registers its info in
 * the type's fields as it is made. Traversal, validation and emission follow the class node, with
 * the values in place of the members.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * AST node for a user-declared enum; its values are Fields of the enum, typed by it.
 */
public class UserEnum extends Compilation {
    private final Identifier name;
    private final TypeInfo enumType;
    private final List<Field> values = new ArrayList<>();
    private final ModifierNode modifiers;
    private final Location bodyLoc;

    public UserEnum(SourceFile source, AstNode definingNode, CompilationUnit.EnumDeclUnit unit) {
        this.name = unit.body.name;
        // Built before the values, because each value Field is typed by this type and adds itself
        // to its fields.
        this.enumType = StandardTypeInfoImpl.builder()
                .setViaSource(source, AstNodes.getDefiningType(definingNode), unit)
                .build();
        // Source order is kept: values A then B become fields A then B of the enum's type. They
        // are visited, validated and emitted in that order.
        for (Identifier value : unit.body.values) {
            values.add(new Field(this, enumType, value));
        }
        this.modifiers = new ModifierNode(this, enumType.getModifiers());
        this.bodyLoc = unit.body.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        // If visit returns false, the modifiers and values are skipped, but visitEnd still runs.
        // The finally block pops the scope even when an exception is thrown.
        try {
            if (visitor.visit(this, scope)) {
                modifiers.traverse(visitor, scope);
                for (Field value : values) {
                    value.traverse(visitor, scope);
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
            // When the name or top-level visibility check leaves an error on this node, no value
            // or modifier is validated.
            if (CompilationUtil.validateType(this, name, IdentifierValidator.Type.ENUM, scope.getErrors())) {
                for (Field value : values) {
                    value.validate(symbols, scope);
                }
                modifiers.validate(symbols, scope);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        emitType(emitter, modifiers, values);
    }

    @Override
    public TypeInfo getDefiningType() {
        return enumType;
    }

    @Override
    public Location getLoc() {
        // Diagnostics point at the enum's name; the body span comes from getBodyLoc.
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
                .add("enumType", enumType)
                .add("values", values)
                .toString();
    }
}
