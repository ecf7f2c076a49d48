/*
 * Lists the files that depend on a file: for each type the index records in that file, it looks up
 * the references to the type's Apex name and collects the referencing files' names. The file
 * itself is left out and duplicates are removed. Everything runs under the index database's read
 * lock, which try-with-resources releases.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Reads the dependents from the references stored in the index, so that they hold across
 * restarts. Only user-sourced types are referenced there (see ReferencedTypeVisitor).
 */
@Singleton
public class StandardDependentCompilationTracker implements DependentCompilationTracker {
    private final Provider<IApexIndex> apexIndexProvider;

    @Inject
    public StandardDependentCompilationTracker(Provider<IApexIndex> apexIndexProvider) {
        this.apexIndexProvider = apexIndexProvider;
    }

    @Override
    public List<String> removeForIndexing(String uri) {
        IApexIndex index = apexIndexProvider.get();
        // The stream is collected inside the try, so the whole query finishes before the lock is
        // released; returning the lazy stream would read the index after the lock is gone.
        try (IReader ignored = index.getDb().acquireReadLock()) {
            return index.getResourceFile(uri).getTypes().stream()
                    .flatMap(type -> index.findReferencesBySymbolName(type.getTypeId().getApexName()).stream())
                    .map(reference -> reference.getFile().getFilename())
                    .filter(dependent -> !dependent.equals(uri))
                    .distinct()
                    .collect(Collectors.toList());
        }
    }
}
