/*
 * Drives the Apex language server through the test harness over the language server protocol. The
 * tests check the capabilities and server setup that initialize produces, the trace-value check,
 * which telemetry reaches the client, and nested document symbols. Each test gets a fresh harness
 * and temporary workspace root. Only tests that call initialize flag the server as started, so the
 * after-each hook shuts down just those. Requests go through the text document service and block
 * on join, so each assertion sees a finished answer.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.TestServer;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server as the launcher wires it, with a recording client. */
class ApexLanguageServerTest {

    /**
     * JUnit creates a new empty directory per test; it serves as the workspace root and as the
     * parent of document URIs.
     */
    @TempDir
    Path root;
    private final TestServer test = new TestServer();
    /**
     * The server is taken from the harness, so requests sent here and the client events the
     * harness records belong to the same instance.
     */
    private final ApexLanguageServer server = test.server;
    private boolean initialized;

    @AfterEach
    void shutdown() {
        // The setTrace and telemetry tests never initialize, so they skip shutdown.
        if (initialized) {
            server.shutdown().join();
        }
    }

    /**
     * Passes one custom option so the test can see a client option reach ServerSetup.
     */
    private ServerCapabilities initialize() throws InterruptedException {
        JsonObject options = new JsonObject();
        options.addProperty("apexActionMethodAnnotations", "InvocableMethod");
        // Set before the call so that shutdown still runs if initialize throws after starting
        // work.
        initialized = true;
        return test.initialize(root, options).getCapabilities();
    }

    @Test
    void initializeAnswersCapabilitiesAndFillsServerSetup() throws Exception {
        ServerCapabilities capabilities = initialize();

        // Full sync means each change event carries the whole document text; the typings test
        // relies on this.
        assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getLeft());
        assertTrue(capabilities.getDocumentSymbolProvider().getLeft());
        assertEquals(List.of("."), capabilities.getCompletionProvider().getTriggerCharacters());
        // advertised, so answered
        TextDocumentIdentifier doc = new TextDocumentIdentifier(root.resolve("A.cls").toUri().toString());
        // A zero-width range at the start of a file that was never opened; both code actions and
        // code lenses must still answer with an empty list.
        Range start = new Range(new Position(0, 0), new Position(0, 0));
        assertEquals(List.of(), server.getTextDocumentService()
                .codeAction(new CodeActionParams(doc, start, new CodeActionContext(List.of()))).join());
        assertEquals(List.of(), server.getTextDocumentService().codeLens(new CodeLensParams(doc)).join());
        ServerSetup setup = test.get(ServerSetup.class);
        assertEquals(root.toString(), setup.getRootPath());
        assertTrue(setup.isEnableSynchronizedInitJobs());
        assertEquals("InvocableMethod", setup.getApexOASMethodAnnotations());
        // This value is not among the options passed in initialize, so it comes from the server's
        // own defaults.
        assertEquals("withsharing", setup.getApexOASClassDefinitionModifiers());
    }

    @Test
    void setTraceRefusesUnknownValue() {
        // "verbose" is accepted; any unrecognised value throws instead of being ignored.
        server.setTrace(new SetTraceParams("verbose"));
        assertThrows(UnsupportedOperationException.class, () -> server.setTrace(new SetTraceParams("loud")));
    }

    @Test
    void telemetryReachesClientButErrorsAreHeldBack() {
        TelemetryData event = new TelemetryData("test");
        event.add("step", "one");
        // Both events are sent straight to the global handler with no initialize call, so the
        // filtering happens before the client.
        TelemetryFactory.getTelemetryHandler().send(event);
        TelemetryData error = new TelemetryData("test");
        error.addError("failed", new IllegalStateException());
        TelemetryFactory.getTelemetryHandler().send(error);

        // Only the event without an error arrives; the one built with addError is not forwarded.
        assertEquals(1, test.telemetry.size());
        // The event's text is passed as the failure message so a mismatch shows what actually
        // arrived.
        assertTrue(test.telemetry.get(0).toString().contains("step=one"), test.telemetry.get(0).toString());
    }

    @Test
    void documentSymbolsAreNestedWithRanges() throws Exception {
        initialize();
        String uri = root.resolve("Foo.cls").toUri().toString();
        // Nine lines holding a field, a property, a method, an inner class and an enum, so each
        // symbol kind is checked at a known position.
        String text = "public class Foo {\n"
                + "    public Integer count;\n"
                + "    public String name { get; set; }\n"
                + "    public void run() {\n"
                + "    }\n"
                + "    public class Inner {\n"
                + "    }\n"
                + "    public enum Color { RED }\n"
                + "}\n";
        server.getTextDocumentService().didOpen(
                new DidOpenTextDocumentParams(new TextDocumentItem(uri, "apex", 1, text)));

        // The hierarchical DocumentSymbol form sits on the right side of each Either; calling
        // getRight assumes the server never answers with the flat form.
        List<DocumentSymbol> symbols = server.getTextDocumentService()
                .documentSymbol(new DocumentSymbolParams(new TextDocumentIdentifier(uri))).join()
                .stream().map(Either::getRight).toList();

        assertEquals(1, symbols.size());
        DocumentSymbol foo = symbols.get(0);
        assertSymbol(foo, "Foo", SymbolKind.Class, range(0, 13, 8, 1));
        assertEquals(range(0, 13, 0, 16), foo.getSelectionRange());
        List<DocumentSymbol> members = foo.getChildren();
        // Members are children of the class, not top-level symbols, and keep source order.
        assertEquals(5, members.size());
        // A field's range covers only its name: "    public Integer " is 19 characters, so "count"
        // spans 19 to 24.
        assertSymbol(members.get(0), "count", SymbolKind.Field, range(1, 19, 1, 24));
        assertSymbol(members.get(1), "name", SymbolKind.Property, range(2, 18, 2, 22));
        assertSymbol(members.get(2), "run", SymbolKind.Method, range(3, 16, 4, 5));
        assertSymbol(members.get(3), "Inner", SymbolKind.Class, range(5, 17, 6, 5));
        assertSymbol(members.get(4), "Color", SymbolKind.Enum, range(7, 16, 7, 29));
        // "RED" starts at column 24, inside "{ RED }", and is a child of the enum.
        assertSymbol(members.get(4).getChildren().get(0), "RED", SymbolKind.EnumMember, range(7, 24, 7, 27));
    }

    private static void assertSymbol(DocumentSymbol symbol, String name, SymbolKind kind, Range range) {
        assertEquals(name, symbol.getName());
        assertEquals(kind, symbol.getKind());
        // The symbol name is the failure message, so a range mismatch names the symbol at fault.
        assertEquals(range, symbol.getRange(), name);
    }

    private static Range range(int line, int character, int endLine, int endCharacter) {
        return new Range(new Position(line, character), new Position(endLine, endCharacter));
    }
}
