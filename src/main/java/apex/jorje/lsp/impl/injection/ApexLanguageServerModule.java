/*
 * Guice bindings for the Apex language server. It maps the LSP4J service interfaces and the
 * server's own APIs to their implementations, and it takes ServerSetup and the LanguageClient from
 * providers that are filled while the server runs. The indexer and the type-definition handler are
 * registered in both the document-lifecycle set and the workspace-change set. Assisted-inject
 * factories build symbol visitors per document. Two provider methods give the singleton
 * ServiceManager and executor.
 */
package apex.jorje.lsp.impl.injection;

import apex.jorje.lsp.ApexLanguageServerLauncher;
import apex.jorje.lsp.api.apexoas.OASService;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.api.visitors.ApexOASContextVisitorFactory;
import apex.jorje.lsp.api.visitors.ApexOASEligibleSymbolVisitorFactory;
import apex.jorje.lsp.api.visitors.StandardDocumentSymbolVisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.apexoas.ApexOASService;
import apex.jorje.lsp.impl.db.ApexIndexProvider;
import apex.jorje.lsp.impl.debug.ApexDebuggerService;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.services.ApexPreludeManagedService;
import apex.jorje.lsp.impl.services.ApexTextDocumentService;
import apex.jorje.lsp.impl.services.ApexWorkspaceService;
import apex.jorje.lsp.impl.services.StandardApexCompilerService;
import apex.jorje.lsp.impl.telemetry.StandardTelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.tests.ApexTestService;
import apex.jorje.lsp.impl.typings.TypeDefinitionLifecycleHandler;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.lsp.impl.workspace.StandardDependentCompilationTracker;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Wires the language server. {@link ServerSetup} comes from the server, which fills it in
 * {@code initialize}; the client from the launcher, once it has connected.
 */
public class ApexLanguageServerModule extends AbstractModule {

    @Override
    protected void configure() {
        // Bindings without a scope give a new instance at each injection unless the implementation
        // class carries its own scope annotation.
        bind(LanguageServer.class).to(ApexLanguageServer.class);
        bind(ServerSetup.class).toProvider(ApexLanguageServer.class);
        bind(LanguageClient.class).toProvider(ApexLanguageServerLauncher.class);
        // Services read the handler from TelemetryFactory in their constructors; static
        // injection sets it while the injector is created, before any of them is built.
        bind(TelemetryHandler.class).to(StandardTelemetryHandler.class).in(Singleton.class);
        requestStaticInjection(TelemetryFactory.class);

        bind(TextDocumentService.class).to(ApexTextDocumentService.class);
        bind(WorkspaceService.class).to(ApexWorkspaceService.class);
        // Singleton, so every requester shares one debugger service and one test service.
        bind(DebuggerService.class).to(ApexDebuggerService.class).in(Singleton.class);
        bind(TestService.class).to(ApexTestService.class).in(Singleton.class);
        bind(OASService.class).to(ApexOASService.class);
        bind(ApexDocumentService.class).to(StandardApexDocumentService.class);
        bind(ApexCompilerService.class).to(StandardApexCompilerService.class);
        bind(DependentCompilationTracker.class).to(StandardDependentCompilationTracker.class);
        // One index per workspace root that initialize gave.
        bind(IApexIndex.class).toProvider(ApexIndexProvider.class);

        Multibinder<DocumentLifecycleHandler> lifecycleHandlers =
                Multibinder.newSetBinder(binder(), DocumentLifecycleHandler.class);
        // ApexIndexer and TypeDefinitionLifecycleHandler each appear in both sets; unless those
        // classes are scoped themselves, each set holds its own instance.
        lifecycleHandlers.addBinding().to(ApexIndexer.class);
        lifecycleHandlers.addBinding().to(TypeDefinitionLifecycleHandler.class);
        Multibinder<WorkspaceChangeListener> workspaceListeners =
                Multibinder.newSetBinder(binder(), WorkspaceChangeListener.class);
        workspaceListeners.addBinding().to(ApexIndexer.class);
        workspaceListeners.addBinding().to(TypeDefinitionLifecycleHandler.class);

        // Each factory interface gets an implementation that mixes the factory method's arguments,
        // such as the URI passed to create, with injected dependencies.
        install(new FactoryModuleBuilder().build(StandardDocumentSymbolVisitorFactory.class));
        install(new FactoryModuleBuilder().build(ApexOASEligibleSymbolVisitorFactory.class));
        install(new FactoryModuleBuilder().build(ApexOASContextVisitorFactory.class));
    }

    /** The managed services that {@code initialize} starts; the prelude starts the indexer. */
    @Provides
    @Singleton
    ServiceManager provideServiceManager(ApexPreludeManagedService preludeService) {
        // The manager holds a single service, so starting or stopping it acts on the prelude
        // service alone.
        return new ServiceManager(ImmutableList.of(preludeService));
    }

    /** The launcher's JSON-RPC threads. */
    @Provides
    @Singleton
    ExecutorService provideExecutorService() {
        // A cached pool creates threads as needed and reuses idle ones, with no upper bound on
        // their number.
        return Executors.newCachedThreadPool();
    }
}
