package apex.jorje.services.exception;

import apex.jorje.data.Location;

import java.util.Objects;

/**
 * An error found while compiling, at a location in the source (null when it has none).
 */
public class CompilationException extends RuntimeException {
    private final Location loc;
    private final String error;

    public CompilationException(Location loc, String error) {
        // The superclass keeps the bare error; getMessage below adds the location.
        super(error);
        this.loc = loc;
        this.error = error;
    }

    public Location getLoc() {
        return loc;
    }

    /** The bare message, without the location. */
    public String getError() {
        return error;
    }

    /** {@code line L:C error}, or just the error when there is no location. */
    @Override
    public String getMessage() {
        return loc == null ? error : "line " + loc.getLine() + ":" + loc.getColumn() + " " + error;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when location and error match, whatever the cause or stack trace.
        return o instanceof CompilationException other
                && Objects.equals(loc, other.loc) && Objects.equals(error, other.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loc, error);
    }
}
