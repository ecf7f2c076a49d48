package apex.jorje.lsp.api.references;

import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IDb;
import apex.jorje.lsp.impl.references.ReferenceInfo;

import com.google.inject.Singleton;

import java.util.List;

/**
 * Stores the types a compiled file names, for {@code findReferencesBySymbolName} and the
 * dependency tracking. A file inserted again starts without references, so none are dropped here.
 */
@Singleton
public class ReferenceLocationProvider {

    /**
     * Takes the write lock itself.
     */
    public void createReferences(IApexResourceFile file, List<ReferenceInfo> references, IDb db) {
        // The write lock is taken here, so a caller must not hold only a read lock, or the call
        // breaks IDb's rule.
        db.acquireWriteLock();
        try {
            // If a create throws, the references created before it stay, and the finally still
            // releases the lock.
            references.forEach(reference -> db.createApexReference(file, reference.symbolName(), reference.location()));
        } finally {
            // Releasing the outermost hold schedules a save.
            db.releaseWriteLock();
        }
    }
}
