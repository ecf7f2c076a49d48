package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

/**
 * A formal parameter of a method or constructor.
 */
public final class Parameter {
    public final TypeRef type;
    public final Identifier name;

    /**
     * Either argument may be null; nothing here checks them.
     */
    public Parameter(TypeRef type, Identifier name) {
        this.type = type;
        this.name = name;
    }
}
