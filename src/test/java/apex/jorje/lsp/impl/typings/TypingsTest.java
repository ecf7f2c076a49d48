/*
 * Checks that the server keeps a TypeScript declaration file per Apex class, with one module per
 * @AuraEnabled method, and deletes it when the class is removed or loses every annotation. Before
 * each test, a project file with namespace ns and one controller class are written under the temp
 * root, then the server is initialized. Each test therefore starts with the file generated at
 * startup already on disk. The server is shut down after each test.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.TestServer;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Type definitions of @AuraEnabled methods, through the real server wiring. */
class TypingsTest {

    /**
     * Two annotated methods, one plain form and one with arguments, plus one unannotated method
     * that must produce no module.
     */
    private static final String CTRL = "public with sharing class Ctrl {\n"
            + "    @AuraEnabled\n"
            + "    public static String find(String name, Integer size) { return name; }\n"
            + "    @AuraEnabled(cacheable=true)\n"
            + "    public static Integer count() { return 0; }\n"
            + "    public static void plain() { }\n"
            + "}\n";

    @TempDir
    Path root;
    private Path cls;
    private Path typing;
    private final TestServer test = new TestServer();
    private final ApexLanguageServer server = test.server;

    @BeforeEach
    void startServer() throws Exception {
        // The namespace "ns" becomes the prefix of each module name, and the package directory
        // tells the server where to find classes.
        Files.writeString(root.resolve("sfdx-project.json"),
                "{\"namespace\": \"ns\", \"packageDirectories\": [{\"path\": \"force-app\", \"default\": true}]}");
        cls = Files.createDirectories(root.resolve("force-app/main/default/classes")).resolve("Ctrl.cls");
        Files.writeString(cls, CTRL);
        // The expected output path, named after the class; nothing writes it until the server
        // starts.
        typing = root.resolve(".sfdx/typings/lwc/apex/Ctrl.d.ts");
        // No client options are passed; generation happens during initialize, so the file exists
        // once this returns.
        test.initialize(root, null);
    }

    @AfterEach
    void stopServer() throws Exception {
        // get() waits for shutdown so the next test's temp root is not used by a running server.
        server.shutdown().get();
    }

    @Test
    void startUpWritesOneModulePerAuraEnabledMethod() throws Exception {
        String text = Files.readString(typing);
        // Splitting with limit -1 keeps trailing pieces, so n occurrences give n + 1 pieces; 2
        // here means plain() got no module.
        assertEquals(2, text.split("declare module", -1).length - 1, text);
        // Parameters are typed any and wrapped in one object named after the Apex parameters; a
        // method with no parameters takes no argument.
        assertTrue(text.contains("declare module \"@salesforce/apex/ns.Ctrl.find\" {\n"
                + "    export default function find(param: {name: any, size: any}): Promise<any>;\n}\n"), text);
        assertTrue(text.contains("declare module \"@salesforce/apex/ns.Ctrl.count\" {\n"
                + "    export default function count(): Promise<any>;\n}\n"), text);
    }

    @Test
    void watchedDeleteRemovesTheFile() throws Exception {
        assertTrue(Files.exists(typing));
        // The class is deleted on disk before the event is sent, as a real file watcher would
        // report it.
        Files.delete(cls);
        server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                List.of(new FileEvent(cls.toUri().toString(), FileChangeType.Deleted))));
        assertFalse(Files.exists(typing));
    }

    @Test
    void changeWithoutAuraEnabledRemovesTheFile() {
        assertTrue(Files.exists(typing));
        String uri = cls.toUri().toString();
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "apex", 1, CTRL)));
        // The cacheable form is removed first; removing "@AuraEnabled" first would leave a stray
        // "(cacheable=true)" in the source.
        String plain = CTRL.replace("@AuraEnabled(cacheable=true)", "").replace("@AuraEnabled", "");
        // Version 2 follows the open at version 1, and the event has no range, so it replaces the
        // whole text.
        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri, 2), List.of(new TextDocumentContentChangeEvent(plain))));
        assertFalse(Files.exists(typing));
    }
}
