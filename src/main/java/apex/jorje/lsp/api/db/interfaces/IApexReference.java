package apex.jorje.lsp.api.db.interfaces;

import apex.jorje.data.Location;

/**
 * A place in a file where a type is named.
 */
public interface IApexReference {

    IApexResourceFile getFile();

    /**
     * The span of the type name as written in the file.
     */
    Location getLocation();
}
