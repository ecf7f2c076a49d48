/*
 * Builds a fresh temporary sfdx workspace before each test: Parent, a Child that extends and calls
 * it, a Broken class with no closing brace, and an Account stub in the tools sobjects folder. Each
 * test starts a server through TestServer and queries the index under its read lock. Some tests
 * stop and start again over the same root to check what a restart rescans, keeps or deletes; the
 * after-each step stops the indexer and flushes the database so that a later start finds it saved.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.TestServer;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The index as the server builds it on a small workspace, across changes and restarts. */
class ApexIndexerTest {
    /**
     * Parent's IsTest method is the only test method in the workspace, which start-up indexing
     * must report.
     */
    private static final String PARENT = "public virtual class Parent {\n"
            + "    public Integer size() { return 1; }\n"
            + "    @IsTest static void parentTest() {}\n}\n";

    /**
     * An instance field, so every test gets its own empty root.
     */
    @TempDir
    Path root;
    private Path classes;
    private TestServer test;

    @BeforeEach
    void workspace() throws Exception {
        classes = Files.createDirectories(root.resolve("force-app/main/default/classes"));
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\": [{\"path\": \"force-app\"}]}");
        Files.writeString(classes.resolve("Parent.cls"), PARENT);
        Files.writeString(classes.resolve("Child.cls"), "public class Child extends Parent {\n"
                + "    public Integer twice() { Parent other = new Parent(); return other.size() * 2; }\n}\n");
        // The missing closing brace gives a compile error, so this is the one file expected among
        // the files with errors.
        Files.writeString(classes.resolve("Broken.cls"), "public class Broken {\n");
        // A class under the tools sobjects folder is indexed as an SObject type.
        Files.writeString(Files.createDirectories(root.resolve(".sfdx/tools/sobjects/standardObjects"))
                .resolve("Account.cls"), "global class Account {\n    global String Name;\n}\n");
    }

    /** Starts a server on the workspace as the launcher does and waits for the indexer. */
    private IApexIndex start() throws Exception {
        test = new TestServer();
        test.initialize(root, null);
        return test.get(IApexIndex.class);
    }

    /** Stops the indexer and saves the index, as before a restart. */
    @AfterEach
    void stop() {
        // The null check makes stop harmless when a test has already stopped, or never started,
        // and clearing test lets the same test start again.
        if (test != null) {
            // Blocks until the indexer has fully stopped, so the flush below runs after its last
            // write.
            indexer().stopAsync().awaitTerminated();
            test.get(IApexIndex.class).getDb().flush();
            test = null;
        }
    }

    private ApexIndexer indexer() {
        return test.get(ApexIndexer.class);
    }

    private String uri(String name) {
        return classes.resolve(name).toUri().toString();
    }

    private static <T> T read(IApexIndex index, Supplier<T> query) {
        // try-with-resources releases the read lock even when an assertion inside the query
        // throws.
        try (IReader ignored = index.getDb().acquireReadLock()) {
            return query.get();
        }
    }

    private boolean childRefersToParent(IApexIndex index) {
        // True when any reference to the name Parent lies in Child's file.
        return index.findReferencesBySymbolName("Parent").stream()
                .anyMatch(reference -> reference.getFile().getFilename().equals(uri("Child.cls")));
    }

    @Test
    void startUpIndexesTheWorkspace() throws Exception {
        IApexIndex index = start();

        // Exactly one done-indexing notice after start-up.
        assertEquals(1, test.doneIndexing.get());
        read(index, () -> {
            IApexTypeId parent = index.findExactTypeId("Child").getParent();
            assertEquals("Parent", parent.getApexName());
            assertNotNull(parent.getType());
            // Parent declares no superclass, yet its parent type id is the standard Apex object
            // type, and that parent resolves to a type too.
            IApexTypeId implicitParent = parent.getParent();
            assertEquals(ApexStandardTypeInfos.APEX_OBJECT.getApexName(), implicitParent.getApexName());
            assertNotNull(implicitParent.getType());
            assertTrue(index.findExactTypeId("Account").getType().isSObject());
            assertEquals(List.of("parentTest"),
                    index.getTestMethods().stream().map(IApexMethod::getMethodName).toList());
            assertEquals(List.of(uri("Broken.cls")), index.getFilesWithErrors());
            assertTrue(childRefersToParent(index));
            return null;
        });
    }

    @Test
    void installedPackagesThatCannotBeReadLeaveTheScanGoing() throws Exception {
        // Only the parent folder is created; installed-packages itself becomes a plain file.
        Path installed = Files.createDirectories(root.resolve(".sfdx/tools")).resolve("installed-packages");
        Files.writeString(installed, ""); // a file, which cannot be listed as a folder
        IApexIndex first = start();
        assertNotNull(read(first, () -> first.findExactTypeId("Child").getType()));
        // Stopped directly, so the second start below uses the database this one flushed.
        stop();
        // Replaces the unreadable file with a real package folder holding a class and an empty
        // installed-package.json.
        Files.delete(installed);
        Files.writeString(Files.createDirectories(installed.resolve("pkg/classes")).resolve("Packaged.cls"),
                "global class Packaged {\n}\n");
        Files.writeString(installed.resolve("pkg/installed-package.json"), "");

        IApexIndex second = start();

        assertNotNull(read(second, () -> second.findExactTypeId("Packaged").getType()));
    }

    @Test
    void restartCreatesUpdatesKeepsAndDeletes() throws Exception {
        IApexIndex first = start();
        // Scan times are taken before the restart so the second start can be compared against
        // them.
        long childScanned = read(first, () -> first.getResourceFile(uri("Child.cls")).getTimeLastScanned());
        long parentScanned = read(first, () -> first.getResourceFile(uri("Parent.cls")).getTimeLastScanned());
        stop();
        // Only Parent's content changes; Child is left as it was.
        Files.writeString(classes.resolve("Parent.cls"), PARENT.replace("return 1;", "return 100;"));
        Files.writeString(classes.resolve("Added.cls"), "public class Added {\n}\n");
        Files.delete(classes.resolve("Broken.cls"));

        IApexIndex second = start();

        // The saved database is reopened rather than built afresh.
        assertFalse(second.isNewDb());
        read(second, () -> {
            // An equal scan time shows Child was not rescanned, while Parent's new time shows it
            // was.
            assertEquals(childScanned, second.getResourceFile(uri("Child.cls")).getTimeLastScanned());
            assertNotEquals(parentScanned, second.getResourceFile(uri("Parent.cls")).getTimeLastScanned());
            assertNotNull(second.findExactTypeId("Added").getType());
            // The deleted file's record is gone, and with it the only entry in the error list.
            assertNull(second.getResourceFile(uri("Broken.cls")));
            assertEquals(List.of(), second.getFilesWithErrors());
            return null;
        });
    }

    @Test
    void watchedDeleteAndGrossChange() throws Exception {
        IApexIndex index = start();
        Files.delete(classes.resolve("Child.cls"));
        indexer().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                List.of(new FileEvent(uri("Child.cls"), FileChangeType.Deleted))));
        indexer().runOne();

        assertNull(read(index, () -> index.findExactTypeId("Child").getType()));
        // Handling a deleted class sends no new done-indexing notice, so the count stays at 1.
        assertEquals(1, test.doneIndexing.get());

        Path thing = Files.createDirectories(root.resolve(".sfdx/tools/sobjects/customObjects")).resolve("Thing__c.cls");
        Files.writeString(thing, "global class Thing__c {\n    global String Name;\n}\n");
        indexer().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                List.of(new FileEvent(thing.toUri().toString(), FileChangeType.Created))));
        indexer().runOne();

        // Handling the new SObject file raises the count to 2.
        assertEquals(2, test.doneIndexing.get());
        assertTrue(read(index, () -> index.findExactTypeId("Thing__c").getType().isSObject()));
    }

    @Test
    void didChangeRecompilesDependents() throws Exception {
        IApexIndex index = start();
        IApexResourceFile child = read(index, () -> index.getResourceFile(uri("Child.cls")));
        IApexResourceFile broken = read(index, () -> index.getResourceFile(uri("Broken.cls")));

        test.server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri("Parent.cls"), 2),
                List.of(new TextDocumentContentChangeEvent("public virtual class Parent {\n    public Integer count;\n}\n"))));

        read(index, () -> {
            // Parent's only member is now the field count.
            assertEquals("count", index.findExactTypeId("Parent").getType().getFields().get(0).getFieldName());
            // Child depends on Parent, so its record is replaced by a new one, while Broken, which
            // does not, keeps the same object.
            assertNotSame(child, index.getResourceFile(uri("Child.cls")));
            // Compiled alone, so Parent came from the index through the symbol provider.
            assertTrue(childRefersToParent(index));
            assertSame(broken, index.getResourceFile(uri("Broken.cls")));
            return null;
        });
    }

    @Test
    void preludeSecondStartScansNothing() throws Exception {
        IApexIndex first = start();
        // The library sits under the tools storage path, in a folder named for the current
        // Configuration.VERSION.
        Path library = first.getToolsStoragePath().resolve(Configuration.VERSION + "/StandardApexLibrary/System/Database.cls");
        assertTrue(first.isNewDb());
        assertTrue(Files.isRegularFile(library));
        long databaseScanned = databaseScanned(first, library);
        stop();
        // The flush in stop has written the database file to disk.
        assertTrue(Files.isRegularFile(first.getApexDBPath()));
        // A second folder beside the current version's, which the next start is expected to
        // delete.
        Path oldVersion = first.getToolsStoragePath().resolve("247");
        Files.createDirectories(oldVersion.resolve("StandardApexLibrary"));

        IApexIndex second = start();

        assertFalse(second.isNewDb());
        assertTrue(second.checkIfDbSetup());
        assertEquals(databaseScanned, databaseScanned(second, library));
        // Polls up to 100 times at 50 ms, about five seconds, since the deletion may finish after
        // start has returned.
        for (int i = 0; i < 100 && Files.exists(oldVersion); i++) {
            Thread.sleep(50);
        }
        assertFalse(Files.exists(oldVersion));
    }

    /** When the library's Database file was scanned; the name Database resolves to its type. */
    private static long databaseScanned(IApexIndex index, Path library) {
        return read(index, () -> {
            // The bare name Database must resolve to System.Database.
            assertEquals("System.Database", index.findExactTypeId("Database").getType().getTypeId().getApexName());
            return index.getResourceFile(library.toUri().toString()).getTimeLastScanned();
        });
    }
}
