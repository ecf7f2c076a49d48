/*
 * An immutable snapshot of one document's text, URI, version and namespace. It precomputes where
 * each line starts, so positionAt turns a character offset into an LSP line and column by binary
 * search. Line breaks are \n, \r\n or a lone \r, and a \r\n counts as one break.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.Document;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.lsp4j.Position;

/** An immutable document. Lines end at "\n", "\r\n" or "\r". */
public final class StandardDocument implements Document {

    private final URI uri;
    private final String text;
    private final int version;
    private final String namespace;
    private final boolean trusted;
    /** The index at which each line starts, ascending; the first is 0. */
    private final int[] lineStarts;

    public StandardDocument(URI uri, String text, int version, String namespace, boolean trusted) {
        this.uri = uri;
        this.text = text;
        this.version = version;
        this.namespace = namespace;
        this.trusted = trusted;
        this.lineStarts = lineStarts(text);
    }

    /**
     * Example: "a\r\nb\rc" gives starts 0, 3, 5. The \r at 1 is skipped because a \n follows, the
     * \n at 2 adds 3, and the lone \r at 4 adds 5. A text ending in a break gets a last start
     * equal to its length, which is an empty last line.
     */
    private static int[] lineStarts(String text) {
        final List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
                starts.add(i + 1);
            }
        }
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public boolean isTrusted() {
        return trusted;
    }

    @Override
    public Position positionAt(int offset) throws BadLocationException {
        // The length itself is accepted: it is the position just after the last character.
        if (offset < 0 || offset > text.length()) {
            throw new BadLocationException("Offset " + offset + " outside " + uri + " (length " + text.length() + ")");
        }
        final int found = Arrays.binarySearch(lineStarts, offset);
        // Not found: -(insertion point) - 1, and the line is the one before the insertion point
        final int line = found >= 0 ? found : -found - 2;
        return new Position(line, offset - lineStarts[line]);
    }
}
