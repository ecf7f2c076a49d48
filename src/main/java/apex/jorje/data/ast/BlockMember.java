/*
 * Models the members that a class or interface body can declare, each kind as a final nested
 * subclass with public final fields. The private constructor allows only these nested classes as
 * subclasses, so code that reads members tells the kinds apart with instanceof. Every list is
 * copied with List.copyOf, which makes it unmodifiable and independent of the caller's list.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import java.util.List;

/**
 * A member declared in a class body; {@code loc} spans the whole member, modifiers included.
 */
public abstract class BlockMember {
    public final Location loc;

    /**
     * Because it is private, no class outside this file can add a member kind.
     */
    private BlockMember(Location loc) {
        this.loc = loc;
    }

    /** One declarator of a field declaration: {@code Integer a, b;} gives two. */
    public static final class FieldMember extends BlockMember {
        public final List<Modifier> modifiers;
        public final TypeRef type;
        public final Identifier name;

        public FieldMember(Location loc, List<Modifier> modifiers, TypeRef type, Identifier name) {
            super(loc);
            // List.copyOf throws NullPointerException for a null list or a null element, so
            // callers pass an empty list when there are no modifiers.
            this.modifiers = List.copyOf(modifiers);
            this.type = type;
            this.name = name;
        }
    }

    /**
     * It has the same fields as FieldMember, but as its own class it keeps properties apart from
     * fields.
     */
    public static final class PropertyMember extends BlockMember {
        public final List<Modifier> modifiers;
        public final TypeRef type;
        public final Identifier name;

        public PropertyMember(Location loc, List<Modifier> modifiers, TypeRef type, Identifier name) {
            super(loc);
            this.modifiers = List.copyOf(modifiers);
            this.type = type;
            this.name = name;
        }
    }

    /** A method or constructor. */
    public static final class MethodMember extends BlockMember {
        public final List<Modifier> modifiers;
        /** Null for void methods and constructors. */
        public final TypeRef returnType;
        public final Identifier name;
        public final List<Parameter> parameters;
        /**
         * returnType is null both for void methods and for constructors, so this flag is the only
         * way to tell them apart.
         */
        public final boolean isConstructor;
        /** The body block, braces included; null when the method has none (abstract, interface). */
        public final Location bodyLoc;

        public MethodMember(Location loc, List<Modifier> modifiers, TypeRef returnType, Identifier name,
                List<Parameter> parameters, boolean isConstructor, Location bodyLoc) {
            super(loc);
            this.modifiers = List.copyOf(modifiers);
            this.returnType = returnType;
            this.name = name;
            this.parameters = List.copyOf(parameters);
            this.isConstructor = isConstructor;
            this.bodyLoc = bodyLoc;
        }
    }

    public static final class InnerClassMember extends BlockMember {
        /**
         * loc here spans the whole member, modifiers included, while body.loc covers only the
         * braced body.
         */
        public final ClassDecl body;

        public InnerClassMember(Location loc, ClassDecl body) {
            super(loc);
            this.body = body;
        }
    }

    public static final class InnerInterfaceMember extends BlockMember {
        public final InterfaceDecl body;

        public InnerInterfaceMember(Location loc, InterfaceDecl body) {
            super(loc);
            this.body = body;
        }
    }

    public static final class InnerEnumMember extends BlockMember {
        public final EnumDecl body;

        public InnerEnumMember(Location loc, EnumDecl body) {
            super(loc);
            this.body = body;
        }
    }

    /** A static initializer block. */
    public static final class StaticBlockMember extends BlockMember {
        /**
         * For a static block loc and bodyLoc can differ, since loc also covers any modifiers.
         */
        public final Location bodyLoc;

        public StaticBlockMember(Location loc, Location bodyLoc) {
            super(loc);
            this.bodyLoc = bodyLoc;
        }
    }
}
