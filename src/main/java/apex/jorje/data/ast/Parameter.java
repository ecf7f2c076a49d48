package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import java.util.List;

/**
 * A formal parameter of a method or constructor.
 */
public final class Parameter {
    public final List<Modifier> modifiers;
    public final TypeRef type;
    public final Identifier name;

    public Parameter(List<Modifier> modifiers, TypeRef type, Identifier name) {
        this.modifiers = List.copyOf(modifiers);
        this.type = type;
        this.name = name;
    }
}
