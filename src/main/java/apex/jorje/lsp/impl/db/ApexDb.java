/*
 * Keeps one index's Store in memory behind a read-write lock and saves it to disk with Java
 * serialization. Writers bracket changes with acquireWriteLock and releaseWriteLock; acquiring
 * sets dirty, and the outermost release queues one delayed flush on a single daemon thread shared
 * by all instances. flush writes a temporary sibling file under the read lock, so no writer
 * changes the store mid-save, then moves it over the real file. At start the file is loaded if
 * readable; otherwise an empty Store is used.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.db.interfaces.IApexReference;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IDb;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entities of one index in memory, saved to one file with Java serialization. Taking the write
 * lock counts as a change; releasing the outermost write lock schedules a save a little later, so
 * a run of writes is saved once. A shutdown hook saves what is left.
 */
public final class ApexDb implements IDb {
    private static final Logger logger = LoggerFactory.getLogger(ApexDb.class);
    /**
     * Writes released within this window share one save, because a second schedule is refused
     * while saveScheduled is set.
     */
    private static final long SAVE_DELAY_SECONDS = 2;
    /**
     * The thread is a daemon and does not keep the JVM alive, so a save still waiting at exit is
     * covered by the shutdown hook.
     */
    private static final ScheduledExecutorService SAVER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("apex-db-save").setDaemon(true).build());

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * True while a save is queued, so many releases queue at most one.
     */
    private final AtomicBoolean saveScheduled = new AtomicBoolean();
    private final Path file;
    private final boolean loaded;
    /**
     * volatile because flush reads it before taking any lock, while writer threads set it.
     */
    private volatile boolean dirty;
    /**
     * Replaced as a whole by clear under the write lock; readers reach it through store().
     */
    private Store store;

    ApexDb(Path file) {
        this.file = file;
        Store saved = load(file);
        this.loaded = saved != null;
        this.store = loaded ? saved : new Store();
        Runtime.getRuntime().addShutdownHook(new Thread(this::flushIfToolsFolderExists));
    }

    /**
     * Skipped when the tools folder is gone by then, e.g. a test's deleted workspace.
     */
    private void flushIfToolsFolderExists() {
        // The file sits at tools/version/apex.db, so two parents up is the tools folder.
        if (Files.isDirectory(file.getParent().getParent())) {
            flush();
        }
    }

    private static Store load(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return (Store) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logger.warn("Unable to read {}, starting a new index", file, e);
            return null;
        }
    }

    /**
     * Whether the DB was read from its file at start.
     */
    boolean isLoaded() {
        return loaded;
    }

    Store store() {
        return store;
    }

    /**
     * Forgets every entity.
     */
    void clear() {
        acquireWriteLock();
        try {
            store = new Store();
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public IReader acquireReadLock() {
        lock.readLock().lock();
        // The returned IReader unlocks on close, so callers hold it in try-with-resources, as
        // ApexIndex.read does.
        return lock.readLock()::unlock;
    }

    @Override
    public void acquireWriteLock() {
        lock.writeLock().lock();
        // Set even when the writer changes nothing, so every write-locked section leads to a save.
        dirty = true;
    }

    @Override
    public void releaseWriteLock() {
        lock.writeLock().unlock();
        // A reentrant holder still owns the lock after this unlock, so only the outermost release
        // schedules. The flag is cleared before the flush, so a write during the save queues
        // another save.
        if (!lock.isWriteLockedByCurrentThread() && saveScheduled.compareAndSet(false, true)) {
            SAVER.schedule(() -> {
                saveScheduled.set(false);
                flushIfToolsFolderExists();
            }, SAVE_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    @Override
    public IApexResourceFile createApexResourceFile() {
        return new ApexResourceFile(store);
    }

    @Override
    public IApexReference createApexReference(IApexResourceFile file, String symbolName, Location location) {
        return ((ApexResourceFile) file).addReference(symbolName, location);
    }

    @Override
    public synchronized void flush() {
        // Nothing has been written since the last successful save.
        if (!dirty) {
            return;
        }
        lock.readLock().lock();
        try {
            // Cleared while the read lock blocks writers, so any writer waiting for the save sets
            // it again afterwards and gets its own save.
            dirty = false;
            Files.createDirectories(file.getParent());
            // Written aside first, so that a save cut short leaves the last good file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeObject(store);
            }
            // If writing or moving fails, the IOException branch below sets dirty again, so the
            // next outermost release or the shutdown hook tries again.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Restored so that the unsaved data is not forgotten by the dirty check.
            dirty = true;
            logger.error("Unable to save the index to {}", file, e);
        } finally {
            lock.readLock().unlock();
        }
    }
}
