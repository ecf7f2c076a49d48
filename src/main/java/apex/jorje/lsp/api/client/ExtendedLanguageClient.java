package apex.jorje.lsp.api.client;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;

/** The editor side, with the notifications this server adds to the protocol. */
public interface ExtendedLanguageClient extends LanguageClient {

    /** Tells the client that the indexer has finished a (re)scan of the workspace. */
    @JsonNotification("indexer/done")
    void doneIndexing();
}
