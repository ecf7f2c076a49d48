package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import java.util.List;

/**
 * A class declaration; {@code loc} is its body, from its opening to its closing brace inclusive.
 */
public final class ClassDecl {
    public final List<Modifier> modifiers;
    public final Identifier name;
    /** Null when the class has no extends clause. */
    public final TypeRef superClass;
    /**
     * Empty, never null, when there is no implements clause, because List.copyOf rejects null.
     */
    public final List<TypeRef> interfaces;
    public final List<BlockMember> members;
    /**
     * Only the braces, so the declaration's start must come from the enclosing member or the unit.
     */
    public final Location loc;

    public ClassDecl(List<Modifier> modifiers, Identifier name, TypeRef superClass, List<TypeRef> interfaces,
            List<BlockMember> members, Location loc) {
        this.modifiers = List.copyOf(modifiers);
        this.name = name;
        this.superClass = superClass;
        this.interfaces = List.copyOf(interfaces);
        this.members = List.copyOf(members);
        this.loc = loc;
    }
}
