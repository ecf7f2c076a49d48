/*
 * Turns one parsed property declaration into a field of its defining type, so that it is compiled
 * as a field. The constructor keeps the parser's name, type and modifiers, resolve builds the
 * FieldInfo and adds it to the type, validate checks the name and emit writes the field. The
 * FieldInfo exists only after resolve, so resolve must run before emit or getFieldInfo.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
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
 * A property. Its accessors are not modelled: it is emitted as a field.
 */
public class Property extends AstNode {
    private final Identifier name;
    private final TypeRef type;
    private final ModifierGroup modifiers;
    /**
     * Set only by resolve; emit passes it to the emitter as it stands.
     */
    private FieldInfo fieldInfo;

    public Property(AstNode parent, BlockMember.PropertyMember decl) {
        super(parent);
        this.name = decl.name;
        this.type = decl.type;
        // ModifierGroup.from splits the parsed modifiers into keywords and annotations.
        this.modifiers = ModifierGroup.from(decl.modifiers);
    }

    /**
     * Resolves the declared type and adds the property's info to its type.
     */
    public void resolve(ReferencedTypeCollector references) {
        // The defining type is both where the declared type name is looked up and the type that
        // receives the field.
        TypeInfo definingType = getDefiningType();
        // references.resolve also records the type name as a reference and wraps array types, so a
        // property of type Integer[] gets a List of Integer.
        fieldInfo = new FieldInfo(definingType, name.getValue(), references.resolve(definingType, type),
                Member.Type.PROPERTY, modifiers, name.getLoc());
        // Appended in traversal order; CodeUnit's Resolver later sorts the fields by the start of
        // this name location.
        definingType.getFields().add(fieldInfo);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // A property has no child nodes, so what visit returns is not used.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Only the name is checked here; errors go to the scope's error list.
        MemberNames.validate(this, name, IdentifierValidator.Type.PROPERTY, scope.getErrors());
    }

    @Override
    public void emit(Emitter emitter) {
        emitter.emitField(fieldInfo);
    }

    @Override
    public Location getLoc() {
        // The node's location is its name's, not that of the whole declaration.
        return name.getLoc();
    }

    /**
     * Null until the property resolved.
     */
    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public String toString() {
        return name.getValue();
    }
}
