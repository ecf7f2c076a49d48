/*
 * Passes workspace configuration and watched-file notifications, with their parameters unchanged,
 * to each injected WorkspaceChangeListener, and keeps no state of its own.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

/** Hands workspace notifications to every listener. */
@Singleton
public class ApexWorkspaceService implements WorkspaceService {

    private final Set<WorkspaceChangeListener> listeners;

    @Inject
    public ApexWorkspaceService(Set<WorkspaceChangeListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        // Listeners run one after another on the calling thread; an exception from one skips the
        // listeners after it.
        listeners.forEach(listener -> listener.didChangeConfiguration(params));
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        listeners.forEach(listener -> listener.didChangeWatchedFiles(params));
    }
}
