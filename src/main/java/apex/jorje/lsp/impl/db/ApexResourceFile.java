/*
 * Holds one indexed source file's types and type references inside a shared Store, and keeps the
 * store's files map and the type-id links consistent with it. Types enter through addType, which
 * links their names to them. setFilename registers the file under its name and deletes any other
 * file that held that name. delete unlinks the file's types and removes the file from the map.
 * Type ids come from the store, so the same name looked up from two files yields the same id
 * object.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ApexResourceFile implements IApexResourceFile, Serializable {
    /**
     * Shared with the other files of the same index; it owns the files map and the type ids.
     */
    private final Store store;
    private String filename;
    private long timeLastScanned;
    private boolean error;
    private final List<ApexType> types = new ArrayList<>();
    private final List<ApexReference> references = new ArrayList<>();

    ApexResourceFile(Store store) {
        this.store = store;
    }

    /**
     * The type id of that name in this file's index, created when missing.
     */
    public ApexTypeId typeId(String namespace, String apexName) {
        return store.typeId(namespace, apexName);
    }

    /**
     * Stores the type under this file and makes its name resolve to it.
     */
    public void addType(ApexType type) {
        types.add(type);
        type.link();
    }

    List<ApexType> types() {
        return types;
    }

    List<ApexReference> references() {
        return references;
    }

    ApexReference addReference(String symbolName, Location loc) {
        ApexReference reference = new ApexReference(this, symbolName, loc.getLine(), loc.getColumn(),
                loc.getStartIndex(), loc.getEndIndex());
        references.add(reference);
        return reference;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public void setFilename(String filename) {
        // Uses the two-argument remove, so the old name is dropped only while it still maps to
        // this file.
        if (this.filename != null) {
            store.files.remove(this.filename, this);
        }
        this.filename = filename;
        // A different file already under the new name is deleted, which unlinks its types so their
        // names stop resolving to them; renaming to the current name first removes and then
        // re-puts this file, so nothing is deleted.
        ApexResourceFile replaced = store.files.put(filename, this);
        if (replaced != null) {
            replaced.delete();
        }
    }

    @Override
    public long getTimeLastScanned() {
        return timeLastScanned;
    }

    @Override
    public void setTimeLastScanned(long timeLastScanned) {
        this.timeLastScanned = timeLastScanned;
    }

    boolean isError() {
        return error;
    }

    @Override
    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    public List<IApexType> getTypes() {
        // A new list each call, so callers cannot change the file's own list.
        return new ArrayList<>(types);
    }

    @Override
    public void delete() {
        // Unlink runs first; it clears only ids still pointing at these types, so a name that a
        // newer file has linked keeps that file's type.
        types.forEach(ApexType::unlink);
        store.files.remove(filename, this);
    }
}
