/*
 * Holds an interface's modifiers, name, type arguments, super interfaces and members. Each list is
 * an unmodifiable copy, and loc covers only the braced body.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import java.util.List;

/**
 * An interface declaration; {@code loc} is its body, from its opening to its closing brace inclusive.
 */
public final class InterfaceDecl {
    public final List<Modifier> modifiers;
    public final Identifier name;
    public final List<TypeRef> typeArguments;
    public final List<TypeRef> superInterfaces;
    public final List<BlockMember> members;
    public final Location loc;

    public InterfaceDecl(List<Modifier> modifiers, Identifier name, List<TypeRef> typeArguments,
            List<TypeRef> superInterfaces, List<BlockMember> members, Location loc) {
        // List.copyOf throws NullPointerException on a null list or a null element, so empty lists
        // must be passed instead.
        this.modifiers = List.copyOf(modifiers);
        this.name = name;
        this.typeArguments = List.copyOf(typeArguments);
        this.superInterfaces = List.copyOf(superInterfaces);
        this.members = List.copyOf(members);
        this.loc = loc;
    }
}
