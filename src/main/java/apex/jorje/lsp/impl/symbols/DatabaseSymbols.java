package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.semantic.compiler.Namespaces;

/**
 * Makes the name {@code Database} resolve in the index to {@code System.Database}'s type, so that
 * its static methods are found as {@code Database.<method>}.
 */
public class DatabaseSymbols {

    /**
     * Does nothing while {@code System.Database} is not indexed.
     */
    public void patch(IApexIndex index) {
        index.getDb().acquireWriteLock();
        try {
            IApexTypeId database = index.findExactTypeId("System.Database");
            if (database != null && database.getType() != null) {
                index.getOrCreateApexTypeId(Namespaces.EMPTY, "Database", null).setType(database.getType());
            }
        } finally {
            index.getDb().releaseWriteLock();
        }
    }
}
