package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.impl.injection.ApexLanguageServerModule;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server as the launcher wires it, with a recording client. */
class ApexLanguageServerTest {

    @TempDir
    Path root;
    private Injector injector;
    private ApexLanguageServer server;
    private boolean initialized;
    private final List<Object> telemetry = new CopyOnWriteArrayList<>();

    @BeforeEach
    void connect() {
        injector = Guice.createInjector(new ApexLanguageServerModule());
        server = (ApexLanguageServer) injector.getInstance(LanguageServer.class);
        server.connect(new RecordingClient());
    }

    @AfterEach
    void shutdown() {
        if (initialized) {
            server.shutdown().join();
        }
    }

    private ServerCapabilities initialize() {
        JsonObject options = new JsonObject();
        options.addProperty("enableSynchronizedInitJobs", true);
        options.addProperty("apexActionMethodAnnotations", "InvocableMethod");
        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());
        params.setInitializationOptions(options);
        initialized = true;
        return server.initialize(params).join().getCapabilities();
    }

    @Test
    void initializeAnswersCapabilitiesAndFillsServerSetup() {
        ServerCapabilities capabilities = initialize();

        assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getLeft());
        assertTrue(capabilities.getDocumentSymbolProvider().getLeft());
        assertEquals(List.of("."), capabilities.getCompletionProvider().getTriggerCharacters());
        ServerSetup setup = injector.getInstance(ServerSetup.class);
        assertEquals(root.toString(), setup.getRootPath());
        assertTrue(setup.isEnableSynchronizedInitJobs());
        assertEquals("InvocableMethod", setup.getApexOASMethodAnnotations());
        assertEquals("withsharing", setup.getApexOASClassDefinitionModifiers());
    }

    @Test
    void setTraceRefusesUnknownValue() {
        server.setTrace(new SetTraceParams("verbose"));
        assertThrows(UnsupportedOperationException.class, () -> server.setTrace(new SetTraceParams("loud")));
    }

    @Test
    void telemetryReachesClientButErrorsAreHeldBack() {
        TelemetryData event = new TelemetryData("test");
        event.add("step", "one");
        TelemetryFactory.getTelemetryHandler().send(event);
        TelemetryData error = new TelemetryData("test");
        error.addError("failed", new IllegalStateException());
        TelemetryFactory.getTelemetryHandler().send(error);

        assertEquals(1, telemetry.size());
        assertTrue(telemetry.get(0).toString().contains("step=one"), telemetry.get(0).toString());
    }

    @Test
    void documentSymbolsAreNestedWithRanges() {
        initialize();
        String uri = root.resolve("Foo.cls").toUri().toString();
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

        List<DocumentSymbol> symbols = server.getTextDocumentService()
                .documentSymbol(new DocumentSymbolParams(new TextDocumentIdentifier(uri))).join()
                .stream().map(Either::getRight).toList();

        assertEquals(1, symbols.size());
        DocumentSymbol foo = symbols.get(0);
        assertSymbol(foo, "Foo", SymbolKind.Class, range(0, 13, 8, 1));
        assertEquals(range(0, 13, 0, 16), foo.getSelectionRange());
        List<DocumentSymbol> members = foo.getChildren();
        assertEquals(5, members.size());
        assertSymbol(members.get(0), "count", SymbolKind.Field, range(1, 19, 1, 24));
        assertSymbol(members.get(1), "name", SymbolKind.Property, range(2, 18, 2, 22));
        assertSymbol(members.get(2), "run", SymbolKind.Method, range(3, 16, 4, 5));
        assertSymbol(members.get(3), "Inner", SymbolKind.Class, range(5, 17, 6, 5));
        assertSymbol(members.get(4), "Color", SymbolKind.Enum, range(7, 16, 7, 29));
        assertSymbol(members.get(4).getChildren().get(0), "RED", SymbolKind.EnumMember, range(7, 24, 7, 27));
    }

    private static void assertSymbol(DocumentSymbol symbol, String name, SymbolKind kind, Range range) {
        assertEquals(name, symbol.getName());
        assertEquals(kind, symbol.getKind());
        assertEquals(range, symbol.getRange(), name);
    }

    private static Range range(int line, int character, int endLine, int endCharacter) {
        return new Range(new Position(line, character), new Position(endLine, endCharacter));
    }

    /** Records telemetry events; the rest of the client is not used here. */
    private class RecordingClient implements ExtendedLanguageClient {

        @Override
        public void telemetryEvent(Object object) {
            telemetry.add(object);
        }

        @Override
        public void doneIndexing() {
        }

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
        }

        @Override
        public void showMessage(MessageParams messageParams) {
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams message) {
        }
    }
}
