package apex.jorje.lsp.impl.db;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.db.interfaces.IApexReference;

import java.io.Serializable;

/**
 * The location is kept as its four numbers, so that it is saved with the index.
 */
record ApexReference(ApexResourceFile file, String symbolName, int line, int column, int startIndex, int endIndex)
        implements IApexReference, Serializable {

    @Override
    public ApexResourceFile getFile() {
        return file;
    }

    @Override
    public Location getLocation() {
        // Builds a new Location on each call from the four saved numbers, in the order the
        // constructor takes them.
        return new Location(line, column, startIndex, endIndex);
    }
}
