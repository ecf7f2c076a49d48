package apex.jorje.lsp.api.db.interfaces;

import apex.jorje.data.Location;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * The storage behind an {@link IApexIndex}: a read/write lock over the entities, their creation, and
 * saving them to disk. Entity getters do not lock: callers hold a lock while they use entities. The
 * write lock must not be asked for while the same thread holds only a read lock.
 */
public interface IDb {

    /**
     * Takes the read lock; closing the returned reader releases it.
     */
    IReader acquireReadLock();

    /**
     * Every acquire must be matched by releaseWriteLock, in a finally block. Holds nest, and only
     * the outermost release schedules a save.
     */
    void acquireWriteLock();

    /**
     * Releases the write lock. When the outermost hold is released, a save is scheduled.
     */
    void releaseWriteLock();

    /**
     * A new, empty resource file. It is stored once {@link IApexResourceFile#setFilename} names it.
     */
    IApexResourceFile createApexResourceFile();

    /**
     * Stores a reference to the named symbol found at the location in the file.
     */
    IApexReference createApexReference(IApexResourceFile file, String symbolName, Location location);

    /**
     * Writes pending changes to disk now, e.g. before shutdown or a restart.
     */
    void flush();
}
