package apex.jorje.lsp.api.document;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;

/**
 * Told of every document sync notification, after the document service has taken it in, so that
 * {@code ApexDocumentService.retrieve} already gives the new text.
 */
public interface DocumentLifecycleHandler {

    /**
     * Each handler runs after the document service has stored the new text.
     */
    void handleDidOpen(DidOpenTextDocumentParams params);

    void handleDidChange(DidChangeTextDocumentParams params);

    void handleDidClose(DidCloseTextDocumentParams params);

    void handleDidSave(DidSaveTextDocumentParams params);
}
