package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import java.util.List;

/**
 * A trigger declaration; {@code loc} is its body, from its opening to its closing brace inclusive.
 */
public final class TriggerDecl {
    public final Identifier name;
    /** The object the trigger is on. */
    public final Identifier target;
    /** Lower case, one blank inside, e.g. {@code before insert}. */
    public final List<String> usages;
    public final Location loc;

    public TriggerDecl(Identifier name, Identifier target, List<String> usages, Location loc) {
        this.name = name;
        this.target = target;
        this.usages = List.copyOf(usages);
        this.loc = loc;
    }
}
