package apex.jorje.lsp.impl.document;

/** A character index or position that lies outside a document. */
public class BadLocationException extends Exception {

    /**
     * Checked, so callers must handle an index outside the document.
     */
    public BadLocationException(String message) {
        super(message);
    }
}
