/*
 * Boots the Apex language server. main builds a Guice injector from the server module, takes the
 * server, the connection stream provider and an executor provider from it, and hands them to
 * launch. launch wires an LSP4J JSON-RPC launcher over the provider's streams, stores the remote
 * client proxy in a static field and gives it to the server when that is an ApexLanguageServer.
 * get() returns the same proxy to injected code. Both methods time their steps and record them in
 * one static telemetry record, which main sends in its finally block whether startup worked or
 * failed.
 */
package apex.jorje.lsp;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.connection.ConnectionStreamProvider;
import apex.jorje.lsp.impl.debug.DebugOptions;
import apex.jorje.lsp.impl.injection.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.StopwatchStepper;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The main Apex launcher class for the language server. */
public class ApexLanguageServerLauncher implements Provider<LanguageClient> {

    private static final TelemetryData telemetryData =
            new TelemetryData(ApexLanguageServerLauncher.class.getSimpleName());

    private static final Logger logger =
            LoggerFactory.getLogger(ApexLanguageServerLauncher.class);

    /**
     * Used by the launcher to wrap each message consumer. When protocol tracing is on, every
     * JSON-RPC message is logged at info level before being passed on; otherwise the consumer is
     * returned unchanged. The tracing flag is read each time a consumer is wrapped, not for each
     * message.
     */
    private static final Function<MessageConsumer, MessageConsumer> CONSUMER_WRAPPER =
            consumer -> {
                MessageConsumer result = consumer;
                if (DebugOptions.shouldTraceProtocol()) {
                    result =
                            message -> {
                                // The message is logged before forwarding, so it appears in the
                                // log even if the wrapped consumer then throws.
                                logger.info(String.valueOf(message));
                                consumer.consume(message);
                            };
                }
                return result;
            };

    /**
     * Assigned once in launch from the launcher's remote proxy. Because it is static, every
     * instance of this provider returns the same client, and all of them return null until launch
     * has set it.
     */
    private static ExtendedLanguageClient client;

    public static void main(String[] args) {
        final StopwatchStepper stopwatchStepper = new StopwatchStepper().start();

        try {
            stopwatchStepper.mark("createInjector_start");
            // Injector creation sits between the two marks, and main's finally reports that gap as
            // injectorTime.
            Injector injector = Guice.createInjector(new ApexLanguageServerModule());
            stopwatchStepper.mark("createInjector_end");

            LanguageServer languageServer = injector.getInstance(LanguageServer.class);
            ConnectionStreamProvider streamProvider =
                    injector.getInstance(ConnectionStreamProvider.class);
            // A provider rather than an instance, so the executor is only obtained inside launch
            // when the launcher is built.
            Provider<ExecutorService> executorServiceProvider =
                    injector.getProvider(ExecutorService.class);

            launch(languageServer, streamProvider, executorServiceProvider);

        } catch (IOException ioe) {
            // Failures to connect are logged and also recorded in telemetry as errors.
            String errorTitle = "Failed to connect to language server protocol";
            logger.error(errorTitle, ioe);
            telemetryData.addError(errorTitle, ioe);
        } catch (Exception e) {
            // Any other failure is only logged; unlike the IOException case, it is not added to
            // telemetry as an error.
            String errorTitle = "Language server failed to initialize";
            logger.error(errorTitle, e);
        } finally {
            stopwatchStepper.stop();
            telemetryData.add(
                    "injectorTime",
                    stopwatchStepper.timeBetweenMarks("createInjector_start", "createInjector_end"));
            telemetryData.addExecutionTime(stopwatchStepper.elapsed(TimeUnit.MILLISECONDS));
            // Sending is skipped when no telemetry handler is available.
            Optional.ofNullable(TelemetryFactory.getTelemetryHandler())
                    .ifPresent(handler -> handler.send(telemetryData));
        }
    }

    private static void launch(
            LanguageServer languageServer,
            ConnectionStreamProvider streamProvider,
            Provider<ExecutorService> executorServiceProvider)
            throws IOException {

        final StopwatchStepper stopwatchStepper = new StopwatchStepper().start();

        try {
            // The provider is initialized before its input and output streams are requested. An
            // IOException here propagates to main's IOException handler.
            streamProvider.initialize();
            Launcher<ExtendedLanguageClient> launcher =
                    Launcher.createLauncher(
                            languageServer,
                            ExtendedLanguageClient.class,
                            streamProvider.getInputStream(),
                            streamProvider.getOutputStream(),
                            executorServiceProvider.get(),
                            CONSUMER_WRAPPER);

            // The client is stored before connect and before listening starts, so the server and
            // get() already see the proxy when messages begin to arrive.
            client = launcher.getRemoteProxy();
            stopwatchStepper.mark("connect_start");
            // Only the ApexLanguageServer implementation receives the client. Any other
            // LanguageServer binding starts without it, and connectTime then covers almost no
            // work.
            if (languageServer instanceof ApexLanguageServer) {
                ((ApexLanguageServer) languageServer).connect(client);
            }
            stopwatchStepper.mark("connect_end");

            logger.info("Starting Apex Language Server Protocol");
            // LSP4J's startListening reads messages on a separate thread and returns without
            // waiting. So launchTime covers setup only, and both finally blocks run while the
            // server keeps serving.
            launcher.startListening();
        } finally {
            stopwatchStepper.stop();
            telemetryData.add("launchTime", stopwatchStepper.elapsed(TimeUnit.MILLISECONDS));
            telemetryData.add(
                    "connectTime", stopwatchStepper.timeBetweenMarks("connect_start", "connect_end"));
        }
    }

    /**
     * Returns the static client, which is null if launch has not yet assigned it.
     */
    @Override
    public LanguageClient get() {
        return client;
    }
}
