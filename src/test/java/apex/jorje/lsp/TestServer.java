/*
 * Builds a language server from the Guice module, connects itself to it as the client, and records
 * only telemetry events and done-indexing notices; diagnostics and messages are dropped, and a
 * message request is answered at once with null. A test constructs it, calls initialize with a
 * workspace root, then reads the recorded fields or fetches instances from the same injector
 * through get.
 */
package apex.jorje.lsp;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.injection.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server as the launcher wires it, connected to this client, which records what tests check. */
public class TestServer implements ExtendedLanguageClient {
    /**
     * Must stay above server: field initializers run in textual order, and server's initializer
     * calls get, which reads injector, so swapping them would make get hit a null injector.
     */
    private final Injector injector = Guice.createInjector(new ApexLanguageServerModule());
    public final ApexLanguageServer server = get(ApexLanguageServer.class);
    /**
     * A copy-on-write list, so server threads can add events while the test thread reads them
     * without extra locking.
     */
    public final List<Object> telemetry = new CopyOnWriteArrayList<>();
    /**
     * Counts every done-indexing notice; tests compare the exact count, for example 1 after
     * start-up.
     */
    public final AtomicInteger doneIndexing = new AtomicInteger();

    public TestServer() {
        server.connect(this);
    }

    /**
     * Initializes on root with synchronized start-up jobs and the given options (or none), then
     * waits until the indexer has started up.
     */
    public InitializeResult initialize(Path root, JsonObject options) throws InterruptedException {
        // A caller's options object is changed in place, since the flag is added to it rather than
        // to a copy.
        JsonObject all = options == null ? new JsonObject() : options;
        all.addProperty("enableSynchronizedInitJobs", true);
        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());
        params.setRootUri(root.toUri().toString());
        params.setInitializationOptions(all);
        // join blocks until the server has answered initialize, and rethrows its failure if it
        // failed.
        InitializeResult result = server.initialize(params).join();
        // await returns false when the latch does not reach zero within two minutes, which fails
        // the test instead of letting it query a half-built index.
        assertTrue(get(ApexIndexer.class).getStartupLatch().await(2, TimeUnit.MINUTES));
        return result;
    }

    public <T> T get(Class<T> type) {
        return injector.getInstance(type);
    }

    @Override
    public void telemetryEvent(Object object) {
        telemetry.add(object);
    }

    @Override
    public void doneIndexing() {
        doneIndexing.incrementAndGet();
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
    }

    @Override
    public void showMessage(MessageParams messageParams) {
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
        // Null here is the protocol's answer for no action chosen, so a request never leaves the
        // server waiting.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams message) {
    }
}
