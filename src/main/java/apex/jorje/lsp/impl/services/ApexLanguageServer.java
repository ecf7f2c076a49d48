/*
 * Runs the Apex language server: it reads the client's initialization options into a ServerSetup,
 * starts the background services, reports the features it supports, and stops those services on
 * shutdown. initialize must run before any option getter, because the options map stays null until
 * initialize assigns it. connect stores the client in the same ServerSetup, and get() hands that
 * ServerSetup to other code. The debugger, test and OAS services are exposed as JSON delegates
 * next to the standard text document and workspace services, and timing and error telemetry is
 * sent for initialize and for a shutdown that times out.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.apexoas.OASService;
import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.client.ExtendedLanguageClientAware;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.StopwatchStepper;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ServiceManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a Guice singleton there is one instance per injector, so the single ServerSetup created in
 * the constructor is what every call to get() returns.
 */
@Singleton
public class ApexLanguageServer implements LanguageServer, Provider<ServerSetup>,  ExtendedLanguageClientAware {
    private static final Logger logger = LoggerFactory.getLogger(ApexLanguageServer.class);
    private final TextDocumentService textDocumentService;
    private final WorkspaceService workspaceService;
    private final DebuggerService debuggerService;
    private final TestService testService;
    public final Provider<ServiceManager> serviceManagerProvider;
    private final ServerSetup serverSetup;
    private final OASService oasService;
    /**
     * Stays null until initialize fills it, so the getBooleanInitOptions and getStringInitOptions
     * helpers must not run before that.
     */
    private Map<?, ?> initOptions;

    private final ApexIndexer apexIndexer;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public ApexLanguageServer(TextDocumentService textDocumentService,
                              WorkspaceService workspaceService,
                              DebuggerService debuggerService,
                              TestService testService,
                              Provider<ServiceManager> serviceManagerProvider,
                              ApexIndexer apexIndexer,
                              OASService oasService) {
        this.textDocumentService = textDocumentService;
        this.workspaceService = workspaceService;
        this.debuggerService = debuggerService;
        this.testService = testService;
        this.serviceManagerProvider = serviceManagerProvider;
        // Built here rather than injected; initialize later fills in its options and connect adds
        // the client.
        this.serverSetup = new ServerSetup();
        this.initOptions = null;
        this.apexIndexer = apexIndexer;
        this.oasService = oasService;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        InitializeResult result = new InitializeResult();

        StopwatchStepper stopwatchStepper = StopwatchStepper.createStarted();
        TelemetryData telemetryData = new TelemetryData("ApexLanguageServer");
        try {
            initOptions = initOptionsToMap(params.getInitializationOptions());
            serverSetup.setRootPath(params.getRootPath());
            serverSetup.setEnableEmbeddedSoqlCompletion(shouldEnableEmbeddedSoqlCompletion());
            serverSetup.setEnableSynchronizedInitJobs(shouldEnableSynchronizedInitJobs());
            serverSetup.setEnableErrorToTelemetry(shouldEnableErrorToTelemetry());
            serverSetup.setApexOASClassAccessModifiers(getApexOASClassAccessModifiers());
            serverSetup.setApexOASClassDefinitionModifiers(getApexOASClassDefinitionModifiers());
            serverSetup.setApexOASMethodAccessModifiers(getApexOASMethodAccessModifiers());
            serverSetup.setApexOASMethodDefinitionModifiers(getApexOASMethodDefinitionModifiers());
            serverSetup.setApexOASPropAccessModifiers(getApexOASPropAccessModifiers());
            serverSetup.setApexOASPropDefinitionModifiers(getApexOASPropDefinitionModifiers());
            serverSetup.setApexOASClassRestAnnotations(getApexOASClassRestAnnotations());
            serverSetup.setApexOASMethodRestAnnotations(getApexOASMethodRestAnnotations());
            serverSetup.setApexOASMethodAnnotations(getApexOASMethodAnnotations());
            serverSetup.setGeneralClassAccessModifiers(getGeneralClassAccessModifiers());
            serverSetup.setGeneralMethodAccessModifiers(getGeneralMethodAccessModifiers());
            serverSetup.setGeneralPropAccessModifiers(getGeneralPropAccessModifiers());

            stopwatchStepper.mark("serviceManager_start");
            ServiceManager serviceManager = this.serviceManagerProvider.get();
            // startAsync returns at once, so by default the services keep starting in the
            // background while initialize goes on to return.
            serviceManager.startAsync();

            // Only when the client sets enableSynchronizedInitJobs does initialize block until
            // every service is running. Guava throws IllegalStateException if a service fails, and
            // the catch below turns that into a failed initialize.
            if (serverSetup.isEnableSynchronizedInitJobs()) {
                serviceManager.awaitHealthy();
            }
            stopwatchStepper.mark("serviceManager_end");

            ServerCapabilities capabilities = new ServerCapabilities();
            capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
            capabilities.setDocumentSymbolProvider(true);
            // Completion is triggered on "." and advertises no resolve provider (the false).
            capabilities.setCompletionProvider(new CompletionOptions(false, Collections.singletonList(".")));
            capabilities.setDefinitionProvider(true);
            capabilities.setReferencesProvider(true);
            // Only quick fixes and extract refactorings are offered as code action kinds.
            capabilities.setCodeActionProvider(new CodeActionOptions(ImmutableList.of(CodeActionKind.QuickFix, CodeActionKind.RefactorExtract)));
            capabilities.setCodeLensProvider(new CodeLensOptions(false));
            capabilities.setRenameProvider(true);
            capabilities.setHoverProvider(true);

            result.setCapabilities(capabilities);
        } catch (Exception e) {
            final String errorTitle = "Error trying to initialize the language server";
            logger.error(errorTitle, e);
            telemetryData.addError(errorTitle, e);
            // On this path the finally block still runs afterwards, so the same telemetryData
            // object is sent again with the timings added.
            telemetryHandler.send(telemetryData);

            final CompletableFuture<InitializeResult> future = new CompletableFuture<>();
            final Error initError = new Error("Server shutdown due to initialization failure", e);
            future.completeExceptionally(initError);
            return future;
        } finally {
            // Runs on both success and failure, so the total elapsed time and the span between the
            // serviceManager marks are always recorded.
            stopwatchStepper.mark("initialize_end");
            stopwatchStepper.stop();
            telemetryData.add("serviceManager", stopwatchStepper.timeBetweenMarks("serviceManager_start", "serviceManager_end"));
            telemetryData.addExecutionTime(stopwatchStepper.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
        }

        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        logger.info("Shutting down...");
        try {
            final ServiceManager serviceManager = this.serviceManagerProvider.get();
            serviceManager.stopAsync();
            // Waits at most five seconds for every service to reach a stopped state; Guava throws
            // TimeoutException if any is still running.
            serviceManager.awaitStopped(5, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            TelemetryData telemetryData = new TelemetryData("ApexLanguageServer");
            final String errorTitle = "Failed to stop some services within time limit, proceeding to shutdown anyway";
            logger.error(errorTitle, te);
            telemetryData.addError(errorTitle, te);
            telemetryHandler.send(telemetryData);
        }
        // Completes normally whether or not the services stopped within the limit, so the client
        // can go on to exit.
        return CompletableFuture.completedFuture(new Object());
    }

    @Override
    public void exit() {
        logger.info("Exiting...");
        // Ends the JVM with status 0 whether or not shutdown was called first.
        System.exit(0);
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return this.textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this.workspaceService;
    }

    @Override
    public void connect(ExtendedLanguageClient languageClient) {
        // The cast requires the injected OASService to also implement LanguageClientAware; if it
        // does not, it throws ClassCastException.
        serverSetup.setLanguageClient(languageClient);
        ((LanguageClientAware) oasService).connect(languageClient);
    }

    /**
     * lsp4j merges the JSON-RPC methods declared on the returned service into this server's
     * endpoint, as it does for the test and OAS getters below.
     */
    @JsonDelegate
    public DebuggerService getDebuggerService() {
        return this.debuggerService;
    }

    @JsonDelegate
    public TestService getTestService() {
        return this.testService;
    }

    @JsonDelegate
    public OASService getOasService() {
        return this.oasService;
    }

    /**
     * Implements Provider<ServerSetup> so that code injected with this server can read the
     * settings gathered in initialize and connect.
     */
    @Override
    public ServerSetup get() {
        return serverSetup;
    }

    /**
     * Each flag is false unless the client sent a JSON boolean true under its key.
     */
    private boolean shouldEnableEmbeddedSoqlCompletion() {
        return this.getBooleanInitOptions("enableEmbeddedSoqlCompletion");
    }

    private boolean shouldEnableSynchronizedInitJobs() {
        return this.getBooleanInitOptions("enableSynchronizedInitJobs");
    }

    private boolean shouldEnableErrorToTelemetry() {
        return this.getBooleanInitOptions("enableErrorToTelemetry");
    }

    /**
     * Each string option falls back to its default when the key is absent or maps to JSON null, so
     * an explicit empty string is kept as given.
     */
    private String getApexOASClassDefinitionModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexActionClassDefModifiers")).orElse("withsharing");
    }

    private String getApexOASClassAccessModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexActionClassAccessModifiers")).orElse("global,public");
    }

    private String getApexOASMethodDefinitionModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexActionMethodDefModifiers")).orElse("static");
    }

    private String getApexOASMethodAccessModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexActionMethodAccessModifiers")).orElse("global,public");
    }

    private String getApexOASPropDefinitionModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexActionPropDefModifiers")).orElse("static");
    }

    private String getApexOASPropAccessModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexActionPropAccessModifiers")).orElse("global,public");
    }

    private String getApexOASClassRestAnnotations() {
        return Optional.ofNullable(getStringInitOptions("apexActionClassRestAnnotations")).orElse("RestResource");
    }

    private String getApexOASMethodRestAnnotations() {
        return Optional.ofNullable(getStringInitOptions("apexActionMethodRestAnnotations"))
                .orElse("HttpDelete,HttpGet,HttpPatch,HttpPost,HttpPut");
    }

    private String getApexOASMethodAnnotations() {
        return Optional.ofNullable(getStringInitOptions("apexActionMethodAnnotations")).orElse("AuraEnabled");
    }

    /**
     * These general modifiers are read from keys starting with apexOAS, while the ApexOAS setters
     * above take their values from keys starting with apexAction.
     */
    private String getGeneralClassAccessModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexOASClassAccessModifiers")).orElse("global,public");
    }

    private String getGeneralMethodAccessModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexOASMethodAccessModifiers")).orElse("global,public");
    }

    private String getGeneralPropAccessModifiers() {
        return Optional.ofNullable(getStringInitOptions("apexOASPropAccessModifiers")).orElse("global,public");
    }

    /**
     * Only a real Boolean counts. For example {"enableErrorToTelemetry": "true"} arrives as a
     * String and gives false.
     */
    private boolean getBooleanInitOptions(String key) {
        Object value = initOptions.get(key);
        boolean initSetting = false;
        if (value instanceof Boolean) {
            initSetting = (Boolean) value;
        }
        return initSetting;
    }

    /**
     * Non-string values are turned into text with toString. Gson parses JSON numbers in a raw Map
     * as Double, so a value of 1 becomes "1.0".
     */
    private String getStringInitOptions(String key) {
        if (!initOptions.containsKey(key)) { return null; }

        Object value = initOptions.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * lsp4j hands initializationOptions over as a Gson JsonElement. Anything else, including null
     * or a JSON null that Gson turns into null, gives an empty map, so lookups never run against a
     * null map.
     */
    protected Map<?, ?> initOptionsToMap(Object object) {
        Map initOptions = null;
        if (object instanceof JsonElement) {
            initOptions = new Gson().fromJson((JsonElement) object, Map.class);
        }
        initOptions = initOptions == null ? Collections.emptyMap() : initOptions;

        // Logs every option as key=value pairs joined by commas, for example
        // enableSynchronizedInitJobs=true,apexActionMethodAnnotations=AuraEnabled.
        logger.info("client initializationOptions: " + Joiner.on(",").withKeyValueSeparator("=").join(initOptions));
        return initOptions;
    }

    @Override
    public void setTrace(SetTraceParams params) {
        // These are the three trace levels the protocol defines; a valid value is accepted and has
        // no other effect here.
        final Set<String> validTraceValues = Set.of("verbose", "messages", "off");

        // Any other value, including null, fails the call with UnsupportedOperationException.
        if (!validTraceValues.contains(params.getValue())){
            throw new UnsupportedOperationException();
        }
    }
}
