package apex.jorje.lsp.api.visitors;

import apex.jorje.lsp.impl.visitors.StandardDocumentSymbolVisitor;

import java.net.URI;

/** Assisted-inject factory of the visitor that builds a document's symbol tree. */
public interface StandardDocumentSymbolVisitorFactory {

    /**
     * One visitor per document; the URI names the file whose symbols it collects.
     */
    StandardDocumentSymbolVisitor create(URI uri);
}
