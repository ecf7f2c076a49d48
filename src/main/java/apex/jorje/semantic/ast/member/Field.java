/*
 * Models a class field and an enum value as one node kind. An enum value gets fixed public, static
 * and final modifiers and its FieldInfo at construction. A declared field gets its FieldInfo only
 * when resolve runs, so resolve must come before emit. Validation picks the identifier rules from
 * whether a declared type exists.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.ast.visitor.reference.ReferencedTypeCollector;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field, or an enum value (a field of its enum, typed by it). A declared field's info exists
 * once its type resolved; an enum value's at once.
 */
public class Field extends AstNode {
    /**
     * One group is shared by every enum value; the emitter writes these modifiers as public,
     * static and final.
     */
    private static final ModifierGroup ENUM_VALUE_MODIFIERS = ModifierGroup.of("public", "static", "final");

    private final Identifier name;
    /**
     * Null for an enum value.
     */
    private final TypeRef type;
    private final ModifierNode modifiers;
    private FieldInfo fieldInfo;

    public Field(AstNode parent, BlockMember.FieldMember decl) {
        super(parent);
        this.name = decl.name;
        this.type = decl.type;
        this.modifiers = new ModifierNode(this, ModifierGroup.from(decl.modifiers));
    }

    public Field(AstNode parent, TypeInfo enumType, Identifier value) {
        super(parent);
        this.name = value;
        this.type = null;
        this.modifiers = new ModifierNode(this, ENUM_VALUE_MODIFIERS);
        // The enum's type is both the owner and the field type, so value A of enum E becomes a
        // field E.A of type E.
        this.fieldInfo = new FieldInfo(enumType, value.getValue(), enumType, Member.Type.FIELD, ENUM_VALUE_MODIFIERS,
                value.getLoc());
        enumType.getFields().add(fieldInfo);
    }

    /**
     * Resolves the declared type and adds the field's info to its type.
     */
    public void resolve(ReferencedTypeCollector references) {
        TypeInfo definingType = getDefiningType();
        fieldInfo = new FieldInfo(definingType, name.getValue(), references.resolve(definingType, type),
                Member.Type.FIELD, modifiers.getModifiers(), name.getLoc());
        // Each call makes a new FieldInfo and appends it to the type's fields, so a field is
        // resolved once.
        definingType.getFields().add(fieldInfo);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Fields push no scope. When visit returns false the modifiers are skipped, but visitEnd
        // still runs.
        if (visitor.visit(this, scope)) {
            modifiers.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // A missing declared type marks an enum value, which is checked under the enum value rules
        // instead of the field rules.
        MemberNames.validate(this, name,
                type == null ? IdentifierValidator.Type.ENUM_VALUE : IdentifierValidator.Type.FIELD, scope.getErrors());
        modifiers.validate(symbols, scope);
    }

    @Override
    public void emit(Emitter emitter) {
        // Needs fieldInfo, so for a declared field resolve must already have run.
        emitter.emitField(fieldInfo);
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    /**
     * Null until the field resolved.
     */
    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public ModifierNode getModifiers() {
        return modifiers;
    }

    @Override
    public String toString() {
        return name.getValue();
    }
}
