package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.document.BadLocationException;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/** Conversions from compiler locations to protocol types. */
public final class Locations {

    private Locations() {
    }

    public static final class Ranges {

        private Ranges() {
        }

        /**
         * The range from the location's start index to its end index (exclusive), through the
         * document's index-to-position conversion.
         */
        public static Range from(Document document, Location location) throws BadLocationException {
            // The end index is exclusive, so the range ends just after the last character.
            return new Range(
                    document.positionAt(location.getStartIndex()),
                    document.positionAt(location.getEndIndex()));
        }

        /**
         * The range of a location that lies on one line, such as a name, from its own line and
         * column, without the text.
         */
        public static Range onOneLine(Location location) {
            Position start = new Position(location.getLine() - 1, location.getColumn() - 1);
            // The width is the index span. For example, indexes 10 to 13 at column 5 give
            // characters 4 to 7. This is only right when the location contains no newline.
            return new Range(start, new Position(start.getLine(),
                    start.getCharacter() + location.getEndIndex() - location.getStartIndex()));
        }
    }
}
