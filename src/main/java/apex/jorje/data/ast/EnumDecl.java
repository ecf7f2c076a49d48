package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import java.util.List;

/**
 * An enum declaration; {@code loc} is its body, from its opening to its closing brace inclusive.
 */
public final class EnumDecl {
    public final List<Modifier> modifiers;
    public final Identifier name;
    /**
     * The constants in the order written.
     */
    public final List<Identifier> values;
    /**
     * The braces only, not the modifiers or the name.
     */
    public final Location loc;

    public EnumDecl(List<Modifier> modifiers, Identifier name, List<Identifier> values, Location loc) {
        this.modifiers = List.copyOf(modifiers);
        this.name = name;
        this.values = List.copyOf(values);
        this.loc = loc;
    }
}
