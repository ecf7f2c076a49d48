/*
 * Checks that a document treats CRLF, a lone CR and LF each as one line break when it turns
 * offsets and compiler locations into zero-based line and character positions.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.data.Location;
import apex.jorje.lsp.impl.utils.Locations.Ranges;

import java.net.URI;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StandardDocumentTest {

    @Test
    void crLfAndLoneCrEachEndOneLine() throws Exception {
        // lines start at 0, 3 (after "\r\n"), 6 (after "\r") and 8 (after "\n")
        StandardDocument doc = new StandardDocument(URI.create("file:///A.cls"), "a\r\nbc\rd\n", 1, "", false);
        assertEquals(range(1, 0, 1, 2), Ranges.from(doc, new Location(2, 1, 3, 5)));
        assertEquals(range(0, 1, 2, 1), Ranges.from(doc, new Location(1, 2, 1, 7)));
        assertEquals(new Position(0, 2), doc.positionAt(2));
        // Offset 8 is the end of the text, just after the last LF, so it maps to the start of a
        // fourth line.
        assertEquals(new Position(3, 0), doc.positionAt(8));
        // Offset 9 is past the end of the eight-character text.
        assertThrows(BadLocationException.class, () -> doc.positionAt(9));
    }

    private static Range range(int line, int character, int endLine, int endCharacter) {
        return new Range(new Position(line, character), new Position(endLine, endCharacter));
    }
}
