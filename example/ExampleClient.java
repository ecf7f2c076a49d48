/*
 * Runs the language server jar as a child process and plays the editor against it through lsp4j,
 * over the child's stdin and stdout. It initializes the server on the workspace folder, waits for
 * the indexer/done notification, and opens one file. It then prints that file's document symbols
 * and both apexoas answers, and shuts the server down. The requests come after indexing because
 * gatherContext fails when the index does not hold the class.
 */
import apex.jorje.lsp.api.apexoas.ApexClassOASEligibleRequest;
import apex.jorje.lsp.api.apexoas.ApexOASEligiblePayload;
import apex.jorje.lsp.api.apexoas.OASService;
import apex.jorje.lsp.api.client.ExtendedLanguageClient;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * Does the editor's part: starts the server jar, initializes it on a workspace folder, opens one
 * Apex file, prints its document symbols and its apexoas answers, and shuts the server down.
 * Usage: java -cp target/apex-jorje-lsp.jar example/ExampleClient.java WORKSPACE FILE.cls
 */
public class ExampleClient implements ExtendedLanguageClient {
    /**
     * Joins the standard requests and the apexoas ones, so that a single remote proxy can send
     * both kinds.
     */
    interface Server extends LanguageServer, OASService {
    }

    /**
     * doneIndexing releases this latch and main waits on it; with a count of 1, later indexer/done
     * notifications change nothing.
     */
    private final CountDownLatch indexed = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath();
        Path file = Path.of(args[1]).toAbsolutePath();
        // The jar is the first class path entry, which with the usage above is the server jar; any
        // other first entry would be launched instead.
        String jar = System.getProperty("java.class.path").split(java.io.File.pathSeparator)[0];
        // The server's stderr goes to this console, while its stdout stays a pipe because it
        // carries the protocol.
        Process process = new ProcessBuilder("java", "-jar", jar)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ExampleClient client = new ExampleClient();
        Launcher<Server> launcher = new Launcher.Builder<Server>().setLocalService(client)
                .setRemoteInterface(Server.class).setInput(process.getInputStream())
                .setOutput(process.getOutputStream()).create();
        // Listening must start before the first request, or no response would ever be read.
        launcher.startListening();
        Server server = launcher.getRemoteProxy();

        InitializeParams init = new InitializeParams();
        init.setRootPath(root.toString());
        init.setRootUri(root.toUri().toString());
        JsonObject options = new JsonObject();
        options.addProperty("enableSynchronizedInitJobs", true);
        init.setInitializationOptions(options);
        // get() blocks until initialize is answered, and initialized must be sent only after that.
        System.out.println("capabilities: " + server.initialize(init).get().getCapabilities());
        server.initialized(new InitializedParams());
        // Prints false when 60 seconds pass with no indexer/done; the run carries on either way.
        System.out.println("indexer/done: " + client.indexed.await(60, TimeUnit.SECONDS));

        String uri = file.toUri().toString();
        // The whole file is sent as version 1 of an open document, so the server works on this
        // text.
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "apex", 1, Files.readString(file))));
        var gson = new GsonBuilder().setPrettyPrinting().create();
        System.out.println("documentSymbol: " + gson.toJson(server.getTextDocumentService()
                .documentSymbol(new DocumentSymbolParams(new TextDocumentIdentifier(uri))).get()));

        ApexClassOASEligibleRequest request = new ApexClassOASEligibleRequest();
        request.resourceUri = uri;
        // With both flags set, every method and property of the class is judged, so no names or
        // position are needed.
        request.includeAllMethods = true;
        request.includeAllProperties = true;
        ApexOASEligiblePayload payload = new ApexOASEligiblePayload();
        payload.payload = List.of(request);
        System.out.println("apexoas/isEligible: " + gson.toJson(server.isEligible(payload).get()));
        System.out.println("apexoas/gatherContext: " + gson.toJson(server.gatherContext(uri).get()));

        // Exit is sent only after shutdown has been answered, and the wait for the process is
        // capped at 10 seconds.
        server.shutdown().get();
        server.exit();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    public void doneIndexing() {
        indexed.countDown();
    }

    @Override
    public void telemetryEvent(Object object) {
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
    }

    @Override
    public void showMessage(MessageParams messageParams) {
        System.out.println(messageParams.getMessage());
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
        // Every message request is answered with null, which picks none of its actions.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams message) {
        // Log messages go to stderr, which keeps stdout for the printed results.
        System.err.println(message.getMessage());
    }
}
