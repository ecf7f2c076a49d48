/*
 * Answers two OAS requests against the Apex index and the compiled source: which classes and
 * members are eligible, and what context one class has. Each request runs in two phases. The first
 * reads type, method and field data from the index under a read lock. The second retrieves the
 * document, compiles it and hands the same response object to a visitor. The config field is
 * rebuilt from the server setup at the start of each request and read by the private helpers, so
 * it must be assigned before they run; eligibility results are then narrowed by SymbolFilter, and
 * both requests report phase timings through telemetry.
 */
package apex.jorje.lsp.impl.apexoas;

import apex.jorje.lsp.api.apexoas.ApexClassOASEligibleRequest;
import apex.jorje.lsp.api.apexoas.ApexClassOASEligibleResponse;
import apex.jorje.lsp.api.apexoas.ApexClassOASGatherContextResponse;
import apex.jorje.lsp.api.apexoas.ApexOASClassDetail;
import apex.jorje.lsp.api.apexoas.ApexOASEligiblePayload;
import apex.jorje.lsp.api.apexoas.ApexOASInterface;
import apex.jorje.lsp.api.apexoas.ApexOASMethodDetail;
import apex.jorje.lsp.api.apexoas.ApexOASPropertyDetail;
import apex.jorje.lsp.api.apexoas.OASService;
import apex.jorje.lsp.api.apexoas.SymbolEligibility;
import apex.jorje.lsp.api.db.interfaces.IApexField;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.visitors.ApexOASContextVisitorFactory;
import apex.jorje.lsp.api.visitors.ApexOASEligibleSymbolVisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.utils.StopwatchStepper;
import apex.jorje.lsp.impl.visitors.ApexOASContextVisitor;
import apex.jorje.lsp.impl.visitors.ApexOASEligibleSymbolVisitor;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.compiler.CodeUnit;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OAS services. See {@link apex.jorje.lsp.api.apexoas.OASService}
 */
@Singleton
public class ApexOASService implements OASService, LanguageClientAware {
    private static final Logger logger = LoggerFactory.getLogger(ApexOASService.class);

    private final ApexDocumentService apexDocumentService;
    private final ApexCompilerService compilerService;
    private final SfdxProjects sfdxProjectUtil;
    private final Provider<IApexIndex> apexIndexProvider;
    private final TelemetryHandler telemetryHandler;

    /**
     * Rebuilt at the start of isEligible and gatherContext; getSymbolEligibilityForMethod,
     * getSymbolEligibilityForField and the modifier lists read its predicates, so those helpers
     * rely on that assignment having happened first in the same call.
     */
    private ApexOASClientConfig config;

    private LanguageClient client;

    protected final ApexOASEligibleSymbolVisitorFactory eligibleSymbolVisitorFactory;

    protected final ApexOASContextVisitorFactory contextVisitorFactory;

    /**
     * Handed to every new ApexOASClientConfig, so the configuration is built per request; this
     * class never resolves the provider itself.
     */
    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public ApexOASService(
            ApexDocumentService apexDocumentService,
            ApexCompilerService compilerService,
            SfdxProjects sfdxProjectUtil,
            Provider<IApexIndex> apexIndexProvider,
            ApexOASEligibleSymbolVisitorFactory eligibleSymbolVisitorFactory,
            ApexOASContextVisitorFactory contextVisitorFactory,
            Provider<ServerSetup> serverSetupProvider
    ) {
        this.apexDocumentService = apexDocumentService;
        this.compilerService = compilerService;
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.apexIndexProvider = apexIndexProvider;
        this.eligibleSymbolVisitorFactory = eligibleSymbolVisitorFactory;
        this.contextVisitorFactory=contextVisitorFactory;
        // The telemetry handler is taken from the static factory, not injected like the other
        // dependencies.
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
        this.serverSetupProvider = serverSetupProvider;
    }

    /**
     * Checks which classes and their symbols are eligible for OAS generation.
     * <ul>
     * <li>Phase 1: index query
     * <li>Phase 2: ast traversal
     * </ul>
     */
    @Override
    public CompletableFuture<List<ApexClassOASEligibleResponse>> isEligible(
            ApexOASEligiblePayload oasEligiblePayload) {

        // Mark names must match the strings passed to timeBetweenMarks at the end, or those
        // timings cannot be computed.
        StopwatchStepper stopWatch = StopwatchStepper.createStarted();
        stopWatch.mark("Phase 1 Start");

        IApexIndex apexIndex = apexIndexProvider.get();
        List<ApexClassOASEligibleRequest> oasEligibleRequests = oasEligiblePayload.getPayload();
        // Replaces any config left by an earlier call before the helper methods below read it.
        config = new ApexOASClientConfig(serverSetupProvider);
        TelemetryData telemetryData = new TelemetryData("ApexOASEligibility");
        telemetryData.add("requestCount", oasEligibleRequests.size());

        List<? extends IApexMethod> testMethods = null;
        /**
         * The indexer and other services in the LSP assume that the caller either holds a lock or at a minimum starts a transaction.
         * Transactions in the indexer give a consistent view of the index(preventing updates to the object hierarchy in the DB)
         */
        try (var ignored = apexIndex.getDb().acquireReadLock()) {
            // Test methods are read once for all requests under their own short lock; the lock is
            // taken again separately for each request below.
            testMethods = apexIndex.getTestMethods();
        }

        List<ApexClassOASEligibleResponse> responses = new ArrayList<>();
        for (ApexClassOASEligibleRequest request : oasEligibleRequests) {
            HashSet<String> resourceEligibleSymbols = new HashSet<>();
            try (var ignored = apexIndex.getDb().acquireReadLock()) {
                // fuzzyFindResourceFiles can return several files for one URI. Files with no
                // types, and files whose first type is nested inside another, are dropped, so each
                // kept file yields exactly one response, built from its first, top-level type.
                List<IApexResourceFile> resourceFiles = apexIndex.fuzzyFindResourceFiles(request.resourceUri)
                        .stream()
                        .filter(resourceFile -> !resourceFile.getTypes().isEmpty())
                        .filter(resourceFile -> resourceFile.getTypes().get(0).getTypeId().getEnclosingType() == null)
                        .collect(Collectors.toList());
                for (IApexResourceFile file : resourceFiles) {
                    IApexType type = file.getTypes().get(0);
                    // Both verdicts reject SObjects. classIsEligible needs only the general class
                    // access check, while isApexClassOasEligible needs both the OAS definition
                    // check and the OAS access check to accept the modifier string.
                    boolean classIsEligible = !type.isSObject() && config.generalClassAccessModifiers.test(
                            type.getModifiers());
                    boolean isApexClassOasEligible = !type.isSObject() && config.apexOASClassDefinitionModifiers.test(
                            type.getModifiers()) && config.apexOASClassAccessModifiers.test(type.getModifiers());
                    ApexClassOASEligibleResponse response = new ApexClassOASEligibleResponse(
                            isApexClassOasEligible,
                            classIsEligible,
                            file.getFilename());
                    responses.add(response);
                    response.setRequest(request);
                    List<IApexMethod> methods = type.getMethods();
                    // retainAll keeps only this type's methods that also appear in the index's
                    // test-method list; any survivor marks the class as a test class. It acts on
                    // the list that getMethods returned here.
                    methods.retainAll(testMethods);
                    // The response has already been added with its class verdicts, so a test class
                    // still reports eligibility but keeps the empty symbol list it started with.
                    if (!methods.isEmpty()) {
                        // Classes containing test methods get no symbols collected.
                        continue;
                    }

                    // Methods are kept only when their defining type's unit type is class
                    // (case-insensitive), they are not constructors and excludeInternalMethods
                    // accepts them; fields are kept only when their member type is property.
                    // Methods come first in the combined list, then properties, each carrying both
                    // verdicts of its class.
                    response.symbols = Stream.concat(
                            type.getMethods().stream()
                                    .filter(m -> m.getDefiningType().getUnitType().compareToIgnoreCase("class") == 0)
                                    .filter(m -> !m.isConstructor())
                                    .filter(config.excludeInternalMethods)
                                    .map(method -> getSymbolEligibilityForMethod(method, classIsEligible, isApexClassOasEligible)),
                            type.getFields().stream()
                                    .filter(field -> field.getMemberType().compareToIgnoreCase("property") == 0)
                                    .map(field -> getSymbolEligibilityForField(field, classIsEligible, isApexClassOasEligible))
                    ).collect(Collectors.toList());
                }
            }
        }
        // Phase 1 ends after every request has been resolved against the index.
        stopWatch.mark("Phase 1 End");
        //initiate 2nd phase of visiting AST
        for(ApexClassOASEligibleResponse response : responses.stream().filter(
                r -> r.isEligible || r.isApexOasEligible).collect(Collectors.toList())) {

            // Only responses that passed either class verdict reach this loop; the others are
            // returned with their phase 1 symbols never passed through SymbolFilter.
            var optDoc = apexDocumentService.retrieve(URI.create(response.resourceUri));
            // A missing document throws OASServiceException from inside ifPresentOrElse, so it
            // leaves isEligible directly instead of as a failed future, and the remaining
            // responses are not processed.
            optDoc.ifPresentOrElse(doc -> {
                // The compile must come before the filter: the filter reads each symbol's range
                // when a position is given, and phase 1 sets only kind and name on the symbols.
                ApexOASEligibleSymbolVisitor visitor = eligibleSymbolVisitorFactory.createOasEligibilityVisitor(URI.create(response.resourceUri), response);

                visitor.setDocument(doc);
                //compile document for AST to parse
                compilerService.compile(doc, visitor);
                // Built from the options of the request that produced this response; SymbolFilter
                // decides how the include flags, the position and the name lists combine.
                Predicate<SymbolEligibility> filter =
                        //use the symbol filter
                        SymbolFilter.createFilter(
                                response.request.includeAllMethods,
                                response.request.includeAllProperties,
                                response.request.position,
                                response.request.methodNames,
                                response.request.propertyNames);

                // Replaces the list instead of editing it; symbols the filter rejects are dropped
                // from the returned response.
                response.symbols = response.symbols.stream()
                        .filter(filter)
                        .collect(Collectors.toList());
            }, () -> {throw new OASServiceException(String.format("Could not find document %s for compilation", response.resourceUri));});
        }
        stopWatch.mark("Phase 2 End");
        stopWatch.stop();
        // Phase 1 time covers the index queries for all requests; phase 2 time covers compiling
        // and walking only the eligible ones.
        telemetryData.add("indexerQueries", stopWatch.timeBetweenMarks("Phase 1 Start", "Phase 1 End"));
        telemetryData.add("astTraversals", stopWatch.timeBetweenMarks("Phase 1 End", "Phase 2 End"));
        telemetryData.addExecutionTime(stopWatch.elapsed());
        telemetryHandler.send(telemetryData);
        // All work has already run on the calling thread, so the returned future is already
        // complete.
        return CompletableFuture.completedFuture(responses);
    }

    /**
     * General eligibility needs the general method access check and an eligible class. OAS
     * eligibility is decided separately: the OAS method access check, the static check and an
     * OAS-eligible class must all pass. For example, a static method in a class that is eligible
     * but not OAS eligible gets isApexOasEligible false, whatever its own modifiers.
     */
    private SymbolEligibility getSymbolEligibilityForMethod(IApexMethod method, boolean classIsEligible, boolean isApexClassOasEligible) {

        String modifiers = method.getModifiers();

        boolean isEligible = config.generalMethodAccessModifiers.test(modifiers) && classIsEligible;
        boolean isApexOasEligible = config.apexOASMethodAccessModifiers.test(modifiers) &&
                config.isStatic.test(modifiers) &&
                isApexClassOasEligible;

        DocumentSymbol symbol = new DocumentSymbol();
        symbol.setKind(SymbolKind.Method);
        symbol.setName(method.getMethodName());

        return new SymbolEligibility(isApexOasEligible, isEligible, symbol);
    }

    /**
     * Same scheme as for methods, but OAS eligibility uses the OAS property access and definition
     * checks and applies no static check.
     */
    private SymbolEligibility getSymbolEligibilityForField(IApexField field, boolean classIsEligible, boolean isApexClassOasEligible) {

        String modifiers = field.getModifiers();

        boolean isEligible = config.generalPropAccessModifiers.test(modifiers) && classIsEligible;
        boolean isApexOasEligible = config.apexOASPropAccessModifiers.test(modifiers) &&
                config.apexOASPropDefinitionModifiers.test(modifiers) &&
                isApexClassOasEligible;

        DocumentSymbol symbol = new DocumentSymbol();
        symbol.setKind(SymbolKind.Property);
        symbol.setName(field.getFieldName());

        return new SymbolEligibility(isApexOasEligible, isEligible, symbol);
    }

    /**
     * This method runs phase 1 and phase 2 for gathering context for the Apex class at the given URI.
     * Phase 1 involves querying the indexer to find the resource file and type information.
     * Phase 2 involves visiting the AST to gather additional context information.
     *
     * @param fileUri The URI of the file to analyze.
     * @return A CompletableFuture that resolves to an ApexClassOASGatherContextResponse containing the context information.
     */
    @Override
    public CompletableFuture<ApexClassOASGatherContextResponse> gatherContext(String fileUri) {

        // Mark names here are only for the overall timer; this method reads elapsed, not the time
        // between marks.
        StopwatchStepper stopWatch = StopwatchStepper.createStarted();
        stopWatch.mark("Phase 1: Gather Context - Start");

        IApexIndex apexIndex = apexIndexProvider.get();
        config = new ApexOASClientConfig(serverSetupProvider);
        TelemetryData telemetryData = new TelemetryData("ApexOASGatherContext");
        telemetryData.add("fileUri", fileUri);

        ApexClassOASGatherContextResponse response = new ApexClassOASGatherContextResponse();

        // All index reads happen under this lock, which is released when the try block ends,
        // before the document is compiled.
        try (var ignored = apexIndex.getDb().acquireReadLock()) {
            IApexResourceFile resourceFile = apexIndex.findResourceFile(fileUri);
            // The exception thrown here is caught by the catch below, which logs it and sends
            // telemetry a second time before returning a failed future.
            if (resourceFile == null) {
                String errorMessage = String.format("Resource file not found for URI: %s", fileUri);
                logger.error(errorMessage);
                telemetryData.add("Error", errorMessage);
                telemetryHandler.send(telemetryData);
                throw new OASServiceException(errorMessage);
            }

            // Only the first type of the file is described; a file with no types makes get(0)
            // throw, which the catch below also turns into a failed future.
            IApexType type = resourceFile.getTypes().get(0);
            // A type with no parent, or whose parent is not indexed, has no extended class.
            IApexTypeId extendedClassId = type.getTypeId().getParent();
            // The parent detail is shallow: only its name, interfaces and the two filtered
            // modifier lists are filled, while its own parent, relationships and the remaining
            // entries stay null.
            ApexOASClassDetail extendedClass = extendedClassId == null || extendedClassId.getType() == null
                    ? null : new ApexOASClassDetail(
                    extendedClassId.getApexName(),
                    getInterfaces(extendedClassId),
                    null, // The extended classes parent class
                    null,
                    getModifiers(extendedClassId.getType().getModifiers(), config.apexOASClassDefinitionModifiers),
                    getModifiers(extendedClassId.getType().getModifiers(), config.apexOASClassAccessModifiers),
                    null, // The extended classes relationships
                    null
            );

            // The class detail nests the parent detail built above; its modifiers are split into a
            // definition list and an access list by the two OAS class predicates.
            response.classDetail = new ApexOASClassDetail(
                    type.getTypeId().getApexName(),
                    getInterfaces(type.getTypeId()),
                    extendedClass,
                    new ArrayList<>(),
                    getModifiers(type.getModifiers(), config.apexOASClassDefinitionModifiers),
                    getModifiers(type.getModifiers(), config.apexOASClassAccessModifiers),
                    new ArrayList<>(),
                    null
            );

            //properties
            response.properties = type.getFields().stream()
                    .map(field -> {
                        // Every field is listed here, unlike isEligible, which keeps only
                        // properties, and its modifiers pass through unfiltered.
                        DocumentSymbol symbol = new DocumentSymbol();
                        symbol.setKind(SymbolKind.Property);
                        symbol.setName(field.getFieldName());

                        return new ApexOASPropertyDetail(
                                field.getFieldName(),
                                field.getType().getApexName(),
                                symbol,
                                //TODO: Change the below predicate to something not just `s -> true` after modifying ApexOASClientConfig
                                getModifiers(field.getModifiers(), s -> true),
                                new ArrayList<>(), // TODO: Find the methods that use this property
                                null // TODO: Figure out what the length should be
                        );
                    })
                    .collect(Collectors.toList());

            //methods
            response.methods = type.getMethods().stream().filter(apexMethod -> {
                // clone, <init> and <clinit> are left out; the same three names are skipped again
                // when building relationships below, so methods and relationships cover the same
                // names.
                String methodName = apexMethod.getMethodName();
                return !methodName.equals("clone") && !methodName.equals("<init>") && !methodName.equals("<clinit>");
            })
            .map(apexMethod -> new ApexOASMethodDetail(
                    apexMethod.getMethodName(),
                    apexMethod.getReturnType().getApexName(),
                    apexMethod.getParameters().stream()
                            .map(p -> p.getArgumentTypeId().getApexName())
                            .collect(Collectors.toList()),
                    getModifiers(apexMethod.getModifiers(), s -> true),
                    new ArrayList<>(), //TODO: Find the methods that use this method
                    null // TODO: Figure out what the length should be
            ))
            .collect(Collectors.toList());

            //relationships
            response.relationships = new HashMap<>();
            // Each remaining method name maps to an empty map. Overloads share one name, so they
            // collapse into a single entry, the later put replacing the earlier one.
            for (IApexMethod method : type.getMethods()) {
                String methodName = method.getMethodName();

                if (methodName.equals("clone") ||
                        methodName.equals("<init>") ||
                        methodName.equals("<clinit>")) {
                    // NOP
                } else {
                    // The classes this method uses are not resolved yet, so the map stays empty.
                    Map<String, List<String>> relatedClasses = new HashMap<>();
                    response.relationships.put(methodName, relatedClasses);
                }

            }

            // Don't keep a lock on the indexer.
        } catch (Exception e) {
            // Any exception from the index phase, including the not-found one thrown above, ends
            // the call here as a failed future, and phase 2 does not run.
            logger.error("Error gathering context for URI: {}", fileUri, e);
            telemetryData.add("Exception", e.getMessage());
            telemetryHandler.send(telemetryData);
            return CompletableFuture.failedFuture(e);
        }

        stopWatch.mark("Phase 1: Gather Context - End");
        //initiate 2nd phase of visiting AST
        var optDoc = apexDocumentService.retrieve(URI.create(fileUri));
        // Unlike the index phase, a missing document here throws out of gatherContext directly
        // instead of yielding a failed future.
        optDoc.ifPresentOrElse(doc -> {

            // The visitor must have the document and the hidden token map before traverse is
            // called; the traversal receives the compile errors through AdditionalPassScope.
            ApexOASContextVisitor visitor = contextVisitorFactory.createOasContextVisitor(URI.create(fileUri), response);

            //compile document for AST to parse
            CodeUnit codeUnit = compilerService.compile(doc);
            //set the token hidden map
            visitor.setDocument(doc);
            visitor.setHiddenTokenMap(codeUnit.getHiddenTokenMap());
            codeUnit.getNode().traverse(visitor, new AdditionalPassScope(codeUnit.getErrors()));
        }, () -> {throw new OASServiceException(String.format("Could not find document %s for compilation", fileUri));});

        stopWatch.mark("Phase 2: Gather Context - End");
        telemetryData.addExecutionTime(stopWatch.elapsed());
        // Telemetry on success carries only the file URI and the total time of both phases.
        telemetryHandler.send(telemetryData);

        return CompletableFuture.completedFuture(response);
    }

    /**
     * Splits on runs of whitespace and keeps words the predicate accepts, then drops empty words
     * and the word explicitstatementexecuted. For example " public static" splits into "",
     * "public" and "static", and an accept-all predicate yields public and static. The predicate
     * is also called on the empty word before it is dropped.
     */
    private List<String> getModifiers(String modifiers, Predicate<String> config) {
        return Arrays
                .stream(modifiers.split("\\s+"))
                .filter(config::test)
                .filter(s -> !s.isEmpty())
                .filter(s -> !s.equals("explicitstatementexecuted"))
                .collect(Collectors.toList());
    }

    /**
     * Null interface entries, and interfaces that are not indexed, are skipped. Each interface
     * lists its method names and the file that defines it.
     */
    private List<ApexOASInterface> getInterfaces(IApexTypeId type) {
        return type.getInterfaces().stream()
                .filter(Objects::nonNull)
                .filter(i -> i.getType() != null)
                .map(i -> {
                    // Each interface method becomes a Method symbol with a name only; no range is
                    // set.
                    List<DocumentSymbol> methods = i.getType().getMethods().stream()
                            .map(method -> {
                                DocumentSymbol symbol = new DocumentSymbol();
                                symbol.setKind(SymbolKind.Method);
                                symbol.setName(method.getMethodName());
                                return symbol;
                            })
                            .collect(Collectors.toList());

                    return new ApexOASInterface(i.getApexName(),
                            i.getType().getFile().getFilename(),
                            methods);
                })
                .collect(Collectors.toList());
    }

    @Override
    public void connect(LanguageClient languageClient) {
        this.client = languageClient;
    }

}
