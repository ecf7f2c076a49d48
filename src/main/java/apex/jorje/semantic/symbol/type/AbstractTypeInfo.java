/*
 * Holds the state shared by every kind of type, along with the generic builder that fills it. A
 * concrete builder collects names, namespace, kind, modifiers and enclosing type, either through
 * single setters or from a parsed declaration with setViaSource. build then passes the builder to
 * the constructor, which copies those values into final fields. The parent type and interfaces
 * stay mutable and are set afterwards, while the method and field lists start empty and are filled
 * through the live lists the getters return.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Modifier;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The data every kind of type shares. Names and kind are fixed when built; the hierarchy is set
 * once names resolve, and members are added as their nodes are created.
 */
public abstract class AbstractTypeInfo implements TypeInfo {
    private final String apexName;
    private final String bytecodeName;
    private final Namespace namespace;
    private final UnitType unitType;
    private final BasicType basicType;
    private final ModifierGroup modifiers;
    private final CodeUnitDetails codeUnitDetails;
    private final TypeInfo enclosingType;
    private final List<TypeInfo> typeArguments;
    private final boolean resolved;
    /**
     * Null until setParentType runs, and stays null for a type that declares no parent.
     */
    private TypeInfo parentType;
    /**
     * Starts as an immutable empty list; setInterfaces replaces the reference rather than adding
     * to it, so the caller's list is kept as given.
     */
    private List<TypeInfo> interfaces = List.of();
    /**
     * Owned by this type and handed out directly by getMethods, so callers add members by changing
     * the returned list; fields work the same way.
     */
    private final List<MethodInfo> methods = new ArrayList<>();
    private final List<FieldInfo> fields = new ArrayList<>();

    protected AbstractTypeInfo(Builder<?, ?> builder) {
        this.apexName = builder.apexName;
        // With no explicit bytecode name, dots in the Apex name become slashes, e.g. ns.Foo gives
        // ns/Foo; in that case the builder must hold an Apex name, since replace runs on it.
        this.bytecodeName = builder.bytecodeName != null ? builder.bytecodeName : apexName.replace('.', '/');
        this.namespace = builder.namespace;
        this.unitType = builder.unitType;
        this.basicType = builder.basicType;
        this.modifiers = builder.modifiers;
        this.codeUnitDetails = builder.codeUnitDetails;
        this.enclosingType = builder.enclosingType;
        // The builder's list is stored itself, so a second build from the same builder shares it.
        this.typeArguments = builder.typeArguments;
        this.resolved = builder.resolved;
    }

    @Override
    public String getApexName() {
        return apexName;
    }

    @Override
    public String getBytecodeName() {
        return bytecodeName;
    }

    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public UnitType getUnitType() {
        return unitType;
    }

    @Override
    public BasicType getBasicType() {
        return basicType;
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public CodeUnitDetails getCodeUnitDetails() {
        return codeUnitDetails;
    }

    @Override
    public TypeInfo getParentType() {
        return parentType;
    }

    public void setParentType(TypeInfo parentType) {
        this.parentType = parentType;
    }

    @Override
    public List<TypeInfo> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<TypeInfo> interfaces) {
        this.interfaces = interfaces;
    }

    @Override
    public TypeInfo getEnclosingType() {
        return enclosingType;
    }

    @Override
    public List<TypeInfo> getTypeArguments() {
        return typeArguments;
    }

    @Override
    public List<MethodInfo> getMethods() {
        return methods;
    }

    @Override
    public List<FieldInfo> getFields() {
        return fields;
    }

    @Override
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public String toString() {
        return apexName;
    }

    /**
     * Builds one kind of type; B is the concrete builder so setters chain.
     */
    public abstract static class Builder<B extends Builder<B, T>, T extends AbstractTypeInfo> {
        private String apexName;
        private String bytecodeName;
        /**
         * Defaults describe a built-in type: empty namespace, no modifiers, built-in kind and
         * details, resolved, and an Apex object unless setBasicType says otherwise.
         */
        private Namespace namespace = Namespaces.EMPTY;
        private UnitType unitType = UnitType.BUILT_IN;
        private BasicType basicType = BasicType.APEX_OBJECT;
        private ModifierGroup modifiers = ModifierGroup.EMPTY;
        private CodeUnitDetails codeUnitDetails = CodeUnitDetails.BUILT_IN;
        private TypeInfo enclosingType;
        private List<TypeInfo> typeArguments = new ArrayList<>();
        private boolean resolved = true;

        /**
         * The unchecked cast holds as long as each concrete builder passes its own class as B, as
         * the shown builders do.
         */
        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public abstract T build();

        /**
         * Takes the name, kind and modifiers from the declaration and the origin from the source.
         * An inner type's names extend its enclosing type's names; a top-level type's carry the
         * source's namespace.
         */
        public B setViaSource(SourceFile source, TypeInfo enclosing, CompilationUnit unit) {
            // These are the defaults when the unit is none of the four declaration kinds: the name
            // anonymous, no modifiers and the ANONYMOUS kind.
            String name = "anonymous";
            List<Modifier> declared = List.of();
            unitType = UnitType.ANONYMOUS;
            if (unit instanceof CompilationUnit.ClassDeclUnit u) {
                name = u.body.name.getValue();
                declared = u.body.modifiers;
                unitType = UnitType.CLASS;
            } else if (unit instanceof CompilationUnit.InterfaceDeclUnit u) {
                name = u.body.name.getValue();
                declared = u.body.modifiers;
                unitType = UnitType.INTERFACE;
            } else if (unit instanceof CompilationUnit.EnumDeclUnit u) {
                name = u.body.name.getValue();
                declared = u.body.modifiers;
                unitType = UnitType.ENUM;
            } else if (unit instanceof CompilationUnit.TriggerDeclUnit u) {
                // A trigger takes no modifiers here, so its ModifierGroup is built from the empty
                // list.
                name = u.body.name.getValue();
                unitType = UnitType.TRIGGER;
            }
            namespace = source.getNamespace();
            // This method overwrites any names, namespace, enclosing type and modifiers set
            // earlier, so setters meant to override them must run afterwards; the basic type is
            // left untouched.
            if (enclosing != null) {
                // E.g. enclosing ns.Outer (ns/Outer) and name Inner give ns.Outer.Inner and
                // ns/Outer$Inner; the namespace reaches these names only through the enclosing
                // type's names.
                apexName = enclosing.getApexName() + "." + name;
                bytecodeName = enclosing.getBytecodeName() + "$" + name;
            } else {
                // E.g. namespace ns and name Foo give ns.Foo and ns/Foo; with an empty namespace
                // both are just Foo.
                apexName = namespace.isEmpty() ? name : namespace.getGlobal() + "." + name;
                bytecodeName = namespace.isEmpty() ? name : namespace.getGlobal() + "/" + name;
            }
            enclosingType = enclosing;
            modifiers = ModifierGroup.from(declared);
            // The details flags come from the source file, and the first argument is always true
            // for a type built this way.
            codeUnitDetails = new CodeUnitDetails(true, source.isFileBased(), source.isTrusted());
            return self();
        }

        public B setApexName(String apexName) {
            this.apexName = apexName;
            return self();
        }

        public B setBytecodeName(String bytecodeName) {
            this.bytecodeName = bytecodeName;
            return self();
        }

        public B setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return self();
        }

        public B setUnitType(UnitType unitType) {
            this.unitType = unitType;
            return self();
        }

        public B setBasicType(BasicType basicType) {
            this.basicType = basicType;
            return self();
        }

        public B setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return self();
        }

        public B setCodeUnitDetails(CodeUnitDetails codeUnitDetails) {
            this.codeUnitDetails = codeUnitDetails;
            return self();
        }

        public B setTypeArguments(List<TypeInfo> typeArguments) {
            this.typeArguments = typeArguments;
            return self();
        }

        public B setResolved(boolean resolved) {
            this.resolved = resolved;
            return self();
        }
    }
}
