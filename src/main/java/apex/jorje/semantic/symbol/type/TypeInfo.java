package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import java.util.List;

/**
 * A type as the compiler knows it: its names, kind, modifiers, hierarchy and members.
 */
public interface TypeInfo extends CodeUnitDetailsProvider {

    /**
     * setViaSource yields only CLASS, INTERFACE, ENUM, TRIGGER or ANONYMOUS; BUILT_IN is the
     * builder default.
     */
    enum UnitType { CLASS, INTERFACE, ENUM, TRIGGER, ANONYMOUS, ANNOTATION, BUILT_IN }

    /**
     * UNRESOLVED marks names no resolver found, which also report isResolved false. Type
     * parameters such as T are unresolved yet keep APEX_OBJECT.
     */
    enum BasicType { APEX_OBJECT, LIST, SET, MAP, SOBJECT, OBJECT, PRIMITIVE, VOID, ANNOTATION, UNRESOLVED }

    /**
     * The dotted Apex name: "Foo", "Outer.Inner", "ns.Foo", "List<Foo>".
     */
    String getApexName();

    /**
     * The internal class name used in class files, e.g. "ns/Outer$Inner".
     */
    String getBytecodeName();

    Namespace getNamespace();

    UnitType getUnitType();

    BasicType getBasicType();

    ModifierGroup getModifiers();

    /**
     * Null when the type declares no parent.
     */
    TypeInfo getParentType();

    List<TypeInfo> getInterfaces();

    /**
     * Null for a top-level type.
     */
    TypeInfo getEnclosingType();

    List<TypeInfo> getTypeArguments();

    List<MethodInfo> getMethods();

    /**
     * Fields and properties, in declaration order.
     */
    List<FieldInfo> getFields();

    /**
     * False for a name that no resolver knew.
     */
    boolean isResolved();

    <T> T accept(TypeInfoVisitor<T> visitor);
}
