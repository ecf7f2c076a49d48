package apex.jorje.parser.impl;

import apex.jorje.data.Location;

/**
 * A token off the parser's channel that callers keep: a comment, with its full text.
 */
public abstract class HiddenToken {
    private final String value;
    private final Location location;

    /**
     * The constructor is package-private, so only the kinds in HiddenTokens extend this type, and
     * Visitor covers them all.
     */
    HiddenToken(String value, Location location) {
        this.value = value;
        this.location = location;
    }

    /** The full text, delimiters included ({@code /*}, {@code *}{@code /} or {@code //}). */
    public String getValue() {
        return value;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Dispatches to the visit overload for the token's own kind.
     */
    public abstract <T> T accept(Visitor<T> visitor);

    public interface Visitor<T> {
        T visit(HiddenTokens.BlockComment token);

        T visit(HiddenTokens.InlineComment token);
    }
}
