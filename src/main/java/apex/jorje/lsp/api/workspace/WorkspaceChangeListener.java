package apex.jorje.lsp.api.workspace;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;

/** Told of every workspace notification from the client. */
public interface WorkspaceChangeListener {

    /**
     * Files created, changed or deleted on disk, as watched by the client.
     */
    void didChangeWatchedFiles(DidChangeWatchedFilesParams params);

    /**
     * The client's settings changed.
     */
    void didChangeConfiguration(DidChangeConfigurationParams params);
}
