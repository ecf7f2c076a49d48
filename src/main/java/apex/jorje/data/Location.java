package apex.jorje.data;

import java.util.Objects;

/**
 * A span of source text: 1-based line and column of its first character, 0-based index of that
 * character, and the index one past its last character.
 */
public final class Location {
    private final int line;
    private final int column;
    private final int startIndex;
    private final int endIndex;

    /**
     * No range checks. endIndex is exclusive, so endIndex - startIndex is the length.
     */
    public Location(int line, int column, int startIndex, int endIndex) {
        this.line = line;
        this.column = column;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public boolean equals(Object o) {
        // All four fields must match. Two spans at the same index but on differently counted lines
        // are unequal.
        return o instanceof Location other
                && line == other.line && column == other.column
                && startIndex == other.startIndex && endIndex == other.endIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, column, startIndex, endIndex);
    }

    @Override
    public String toString() {
        return line + ":" + column + " [" + startIndex + "," + endIndex + ")";
    }
}
