package apex.jorje.lsp.api.document;

import apex.jorje.lsp.impl.document.BadLocationException;

import java.net.URI;

import org.eclipse.lsp4j.Position;

/** The text of one Apex file as the server sees it: open in the editor, stored, or read from disk. */
public interface Document {

    URI getUri();

    String getText();

    /** The editor's version of an open document; 0 for one that is not open. */
    int getVersion();

    /** The Apex namespace of the file, "" when none. */
    String getNamespace();

    /** True for the standard library and the sObject faux classes, which compile as trusted sources. */
    boolean isTrusted();

    /**
     * The line and character (both 0-based) of a character index into the text; the text length
     * gives the position at the end.
     */
    Position positionAt(int offset) throws BadLocationException;
}
