package apex.jorje.semantic.symbol.member;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field, property or method of a type.
 */
public interface Member {
    /**
     * FieldInfo reports the FIELD or PROPERTY it was built with; MethodInfo always reports METHOD.
     */
    enum Type { FIELD, PROPERTY, METHOD }

    Type getMemberType();

    String getName();

    TypeInfo getDefiningType();

    ModifierGroup getModifiers();

    Location getLoc();
}
