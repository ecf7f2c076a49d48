package apex.jorje.data;

/**
 * A name as written in the source, with where it was written.
 */
public final class Identifier {
    private final String value;
    private final Location loc;

    public Identifier(String value, Location loc) {
        this.value = value;
        this.loc = loc;
    }

    public String getValue() {
        return value;
    }

    public Location getLoc() {
        return loc;
    }

    @Override
    public String toString() {
        // Gives only the value, without the location. equals is not overridden, so compare
        // getValue() rather than the identifiers.
        return value;
    }
}
