/*
 * Pairs an annotation's resolved type with the place it was written; ModifierGroup.from creates
 * them, and toString prints "@" and the type's Apex name.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * One annotation as written on a declaration.
 */
public final class Annotation {
    private final TypeInfo type;
    private final Location loc;

    public Annotation(TypeInfo type, Location loc) {
        this.type = type;
        this.loc = loc;
    }

    public TypeInfo getType() {
        return type;
    }

    public Location getLoc() {
        return loc;
    }

    @Override
    public String toString() {
        return "@" + type.getApexName();
    }
}
