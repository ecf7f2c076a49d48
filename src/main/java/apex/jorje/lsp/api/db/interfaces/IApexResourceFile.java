package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * One indexed source file (its URI string) with the types declared in it.
 */
public interface IApexResourceFile {

    /**
     * The name is the key, since setFilename replaces any other file of that name.
     */
    String getFilename();

    /**
     * Names the file and stores it in the index, replacing any other file of that name.
     */
    void setFilename(String filename);

    /**
     * When the file was last scanned; set by the caller, not by the index.
     */
    long getTimeLastScanned();

    void setTimeLastScanned(long timeLastScanned);

    /**
     * Whether the file's compile had errors.
     */
    void setError(boolean error);

    /**
     * The file's types in insertion order: the top-level type first, then its inner types.
     */
    List<IApexType> getTypes();

    /**
     * Removes the file with its types and references; the type ids stay, without a type.
     */
    void delete();
}
