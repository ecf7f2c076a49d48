package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.semantic.compiler.Namespaces;

/**
 * Makes the name {@code Database} resolve in the index to {@code System.Database}'s type, so that
 * its static methods are found as {@code Database.<method>}.
 */
public class DatabaseSymbols {

    /**
     * Call once {@code System.Database} is indexed.
     */
    public void patch(IApexIndex index) {
        // The lookup and the alias happen under one write lock, so no reader sees them half done.
        index.getDb().acquireWriteLock();
        try {
            IApexType database = index.findExactTypeId("System.Database").getType();
            // The alias shares the same type object, so it never drifts from the System type.
            index.getOrCreateApexTypeId(Namespaces.EMPTY, "Database", null).setType(database);
        } finally {
            index.getDb().releaseWriteLock();
        }
    }
}
