/*
 * Describes one method of a type as a Member, holding its defining type, name, return type,
 * parameters, modifiers and source location as given to the constructor. getSignature derives the
 * name-and-parameter-types key from the stored parameters on each call, and toString puts the
 * defining type in front of that key. Constructors and static initializers are recognised only by
 * the reserved names in the two constants.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A method. Constructors are named &lt;init&gt; and static initializers &lt;clinit&gt;.
 */
public class MethodInfo implements Member {
    /**
     * isConstructor and isStaticInitialization compare against these case-sensitively, so a method
     * must be created with exactly these spellings to count as either.
     */
    public static final String CONSTRUCTOR_NAME = "<init>";
    public static final String STATIC_INIT_NAME = "<clinit>";

    private final TypeInfo definingType;
    private final String name;
    private final TypeInfo returnType;
    /**
     * The caller's list itself is kept, so later changes to it show in getParameters and
     * getSignature.
     */
    private final List<Parameter> parameters;
    private final ModifierGroup modifiers;
    private final Location loc;

    public MethodInfo(TypeInfo definingType, String name, TypeInfo returnType, List<Parameter> parameters,
                      ModifierGroup modifiers, Location loc) {
        this.definingType = definingType;
        this.name = name;
        this.returnType = returnType;
        this.parameters = parameters;
        this.modifiers = modifiers;
        this.loc = loc;
    }

    @Override
    public Type getMemberType() {
        return Type.METHOD;
    }

    @Override
    public String getName() {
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

    public TypeInfo getReturnType() {
        return returnType;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * Builds a new Signature on each call and drops parameter names, so bar(Integer a) and
     * bar(Integer b) give the same name and type list.
     */
    public Signature getSignature() {
        return new Signature(name, parameters.stream().map(Parameter::getType).collect(Collectors.toList()));
    }

    public boolean isConstructor() {
        return CONSTRUCTOR_NAME.equals(name);
    }

    public boolean isStaticInitialization() {
        return STATIC_INIT_NAME.equals(name);
    }

    /**
     * E.g. Foo.bar(Integer, String) for method bar of type Foo.
     */
    @Override
    public String toString() {
        return definingType + "." + getSignature();
    }

    public static final class Parameter {
        private final String name;
        private final TypeInfo type;

        public Parameter(String name, TypeInfo type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public TypeInfo getType() {
            return type;
        }
    }
}
