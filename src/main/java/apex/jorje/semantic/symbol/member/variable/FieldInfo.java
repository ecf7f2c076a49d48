/*
 * Describes one field or property of a type as a Member; the member kind is passed in rather than
 * fixed, so one class serves both. Every value is kept as given to the constructor, and toString
 * joins the defining type and name, e.g. Foo.count.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field or a property; enum values are fields of their enum.
 */
public class FieldInfo implements Member {
    private final TypeInfo definingType;
    private final String name;
    private final TypeInfo type;
    /**
     * getMemberType returns this unchanged, whichever kind the creator passed.
     */
    private final Type memberType;
    private final ModifierGroup modifiers;
    private final Location loc;

    public FieldInfo(TypeInfo definingType, String name, TypeInfo type, Type memberType, ModifierGroup modifiers,
                     Location loc) {
        this.definingType = definingType;
        this.name = name;
        this.type = type;
        this.memberType = memberType;
        this.modifiers = modifiers;
        this.loc = loc;
    }

    @Override
    public Type getMemberType() {
        return memberType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The field's name in the class file, which is its Apex name.
     */
    public String getBytecodeName() {
        // Returns the same string as getName, so renaming a field changes its class-file name too.
        return name;
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeInfo getType() {
        return type;
    }

    @Override
    public String toString() {
        return definingType + "." + name;
    }
}
