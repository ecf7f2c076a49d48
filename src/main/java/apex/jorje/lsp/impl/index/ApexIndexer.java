/*
 * Keeps the Apex index database in step with the workspace's source files. At startup it scans the
 * standard object, custom object and project package files and compares each one with its index
 * record by last-scanned time and file size. The results are grouped into create, update and
 * delete operations, which buildCache applies by compiling sources and inserting code units and
 * references. After that, a fixed-rate scheduled iteration drains the file events queued by
 * didChangeWatchedFiles: a gross change restarts the whole scan, and anything else inserts,
 * updates or deletes a single class. Editor changes reindex the changed document and its
 * dependents. Most methods synchronize on the instance, database access is bracketed by read or
 * write locks, and isInitializing suppresses iterations until a scan finishes.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.typings.Typings;
import apex.jorje.lsp.impl.utils.ApexIndexerOperationEnum;
import apex.jorje.lsp.impl.utils.ApexIndexerOperationForUri;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.utils.SourceGroupEnum;
import apex.jorje.lsp.impl.utils.StopwatchStepper;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes classes in the standard and custom objects directories and the project's package directories.
 * Watches for class changes and indexes changes
 */
@Singleton
public class ApexIndexer extends AbstractScheduledService
        implements WorkspaceChangeListener, DocumentLifecycleHandler {
    private final static Logger logger = LoggerFactory.getLogger(ApexIndexer.class);
    /**
     * Accepts paths ending in .cls. runOneIteration ignores any event whose path this rejects, so
     * trigger files are not reindexed by watched-file events.
     */
    public static final PathMatcher CLS_MATCHER =
            FileSystems.getDefault().getPathMatcher("glob:**.cls");
    public static final PathMatcher TRG_MATCHER =
            FileSystems.getDefault().getPathMatcher("glob:**.trigger");

    public static final String SOURCE_BASED_TYPES_SCHEME = "file:///";
    private final Provider<ServerSetup> serverSetupProvider;
    private final Provider<IApexIndex> apexIndexProvider;
    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final CachingSymbolProvider symbolProvider;
    private final ConverterFactory converterFactory;
    private final SfdxProjects sfdxProjectUtil;
    /**
     * Highest document version seen per URI in handleDidChange, used to drop changes that arrive
     * out of order. The shown code only adds or overwrites entries here.
     */
    private final Map<String, Integer> currentDocVersion = Maps.newHashMap();
    /**
     * Filled by didChangeWatchedFiles and drained by runOneIteration. It is emptied all at once
     * when a gross change triggers a full rescan.
     */
    private final Queue<FileEvent> fileEvents = Queues.newConcurrentLinkedQueue();
    private final Typings typings;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final DependentCompilationTracker dependentCompilationTracker;

    /**
     * Namespace to URIs. The scan in loadWorkspaceSourceUris replaces this map whenever a project
     * exists, and created and deleted class events edit it one URI at a time. generateTypings and
     * the startup counts read all three maps.
     */
    private Map<String, Set<URI>> apexUris = Maps.newHashMap();
    /**
     * Replaced on every scan with the files found in the custom objects directory.
     */
    private Map<String, Set<URI>> customObjectUris = Maps.newHashMap();
    /**
     * Replaced on every scan with the files found in the standard objects directory.
     */
    private Map<String, Set<URI>> standardObjectUris = Maps.newHashMap();
    /**
     * Starts true, so no scheduled iteration does work before the first startUp. startUp clears it
     * in its finally block, and runOneIteration returns immediately while it is set.
     */
    private boolean isInitializing = true;
    /**
     * Empty until startUp builds it. While empty, isUnderPackageDirectory is false and startUp
     * applies no operations.
     */
    private Optional<SfdxProject> sfdxProject;
    /**
     * Counted down at the end of every startUp. A later startUp replaces an already released
     * latch, so a caller holding an older latch from getStartupLatch does not wait on the new run.
     */
    private CountDownLatch startupLatch = new CountDownLatch(1);
    /**
     * Set by insertCodeUnit when index insertion throws. Nothing in this class resets it.
     */
    private boolean exceptionThrownInInsertCodeUnit = false;
    private final TelemetryHandler telemetryHandler;
    /**
     * Recreated in startUp so each scan reports its own timings and counts. buildCacheInternal,
     * insertCodeUnit and the scan steps all add to this shared instance.
     */
    private TelemetryData telemetryData;

    @Inject
    public ApexIndexer(
            Provider<ServerSetup> serverSetupProvider,
            Provider<IApexIndex> apexIndexProvider,
            ApexDocumentService documentService,
            ApexCompilerService compilerService,
            CachingSymbolProvider symbolProvider,
            ConverterFactory converterFactory,
            SfdxProjects sfdxProjectUtil,
            Typings typings,
            ReferenceLocationProvider referenceLocationProvider,
            DependentCompilationTracker dependentCompilationTracker) {
        this.serverSetupProvider = serverSetupProvider;
        this.apexIndexProvider = apexIndexProvider;
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.symbolProvider = symbolProvider;
        this.converterFactory = converterFactory;
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.typings = typings;
        this.referenceLocationProvider = referenceLocationProvider;
        this.dependentCompilationTracker = dependentCompilationTracker;
        this.sfdxProject = Optional.empty();
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
        this.telemetryData = new TelemetryData("ApexIndexer");
    }

    /**
     * Runs the full startup scan again. Because it is synchronized like every other indexing entry
     * point, no other indexer operation can interleave with the rescan.
     */
    private synchronized void reinitialize() {
        startUp();
    }

    @VisibleForTesting
    public synchronized void clearOldCache() {
        // The finally block ensures every cached symbol is invalidated even if clearing the index
        // cache throws. Generated typing files are removed only when the clear succeeds.
        try {
            apexIndexProvider.get().clearCache();
        } finally {
            symbolProvider.invalidateAll();
        }
        typings.removeTypeDefinitionFiles();
    }

    /**
     * Reads each operation's file into a SourceFile, compiles them all in one batch, then caches
     * and inserts each resulting code unit. An IOException stops reading at the failing file, so
     * only the files read before it are compiled; the error is logged and sent as telemetry rather
     * than rethrown.
     */
    private void buildCacheInternal(List<ApexIndexerOperationForUri> classesToProcess) {
        StopwatchStepper stopwatch = StopwatchStepper.createStarted();

        telemetryData.add("buildCacheInternal_classesToProcess", classesToProcess.size());

        stopwatch.mark("buildSourceFiles");

        List<SourceFile> sourceFiles = Lists.newArrayList();
        try {
            for (ApexIndexerOperationForUri sourceOperation : classesToProcess) {
                final SourceFile sourceFile =
                        SourceFile.builder()
                                .setBody(new String(Files.readAllBytes(Paths.get(sourceOperation.sourceUri))))
                                .setNamespace(Namespaces.create(sourceOperation.namespace))
                                .setKnownName(sourceOperation.sourceUri.toString())
                                .setFileBased(sourceOperation.isTrustedSource)
                                .setTrusted(sourceOperation.isTrustedSource)
                                .build();
                sourceFiles.add(sourceFile);
                // Trusted sources, such as those from a trusted source group, are also registered
                // with the document service as faux classes.
                if (sourceOperation.isTrustedSource) {
                    documentService.addFauxClass(sourceOperation.sourceUri);
                }
            }
        } catch (IOException ioe) {
            String errorTitle = "Unable to analyze user-defined types from filesystem";
            logger.error(errorTitle, ioe);
            telemetryData.addError(errorTitle, ioe);
            telemetryHandler.send(telemetryData);
        }

        stopwatch.mark("compileSourceFiles");

        // Runs even when the list is empty or was cut short by a read failure.
        final List<CodeUnit> codeUnits = compilerService.compile(sourceFiles);

        stopwatch.mark("insertCodeUnits");

        for (CodeUnit codeUnit : codeUnits) {
            // The unit goes into the compiler's startup cache before it is inserted. buildCache
            // clears that cache once every operation has been applied.
            cacheCodeUnit(codeUnit);
            insertCodeUnit(codeUnit);
        }

        stopwatch.mark("insertCodeUnits_end");

        // Each duration is measured between consecutive marks: read, then compile, then insert.
        telemetryData.add("buildCacheInternal_loadSourceFilesTime", stopwatch.timeBetweenMarks("buildSourceFiles", "compileSourceFiles"));
        telemetryData.add("buildCacheInternal_compileCodeUnitsTime", stopwatch.timeBetweenMarks("compileSourceFiles", "insertCodeUnits"));
        telemetryData.add("buildCacheInternal_insertCodeUnitsTime", stopwatch.timeBetweenMarks("insertCodeUnits", "insertCodeUnits_end"));
    }

    /**
     * Applies the operation groups in the map's iteration order. CREATE compiles and inserts.
     * UPDATE first deletes the existing records by their stored path and then recompiles. DELETE
     * only removes records. Any other operation value is skipped. Typings are regenerated once
     * afterwards, and the compiler's startup cache is cleared.
     */
    private synchronized void buildCache(Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations) {
        StopwatchStepper stopwatch = StopwatchStepper.createStarted();

        logger.info("ApexIndexer: Applying found changes");

        for (Map.Entry<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> entry : sourceOperations.entrySet()) {
            ApexIndexerOperationEnum operation = entry.getKey();
            List<ApexIndexerOperationForUri> operations = entry.getValue();

            switch (operation) {
                case CREATE:
                    logger.info("ApexIndexer: Creating {} Apex artifacts in Apex DB", operations.size());
                    buildCacheInternal(operations);
                    break;

                case UPDATE:
                    logger.info("ApexIndexer: Updating {} Apex artifacts in Apex DB", operations.size());

                    for (ApexIndexerOperationForUri operationForUri : operations) {
                        // Deleting first removes stale types and their symbol cache entries, so
                        // the recompiled units insert fresh records instead of piling up next to
                        // the old ones.
                        deleteTypeInfo(operationForUri.apexResourceFilePath);
                    }

                    buildCacheInternal(operations);
                    break;

                case DELETE:
                    logger.info("ApexIndexer: Deleting {} orphaned Apex artifacts from Apex DB", operations.size());

                    for (ApexIndexerOperationForUri operationForUri : operations) {
                        logger.debug("ApexIndexer: Deleting {} from Apex DB", operationForUri.apexResourceFilePath);

                        deleteTypeInfo(operationForUri.apexResourceFilePath);
                    }
                    break;

                default:
                    break;
            }
        }

        // Uses the URI maps loaded by the scan that produced these operations.
        generateTypings();
        compilerService.clearIndexerStartupCache();

        stopwatch.stop();
        telemetryData.add("buildCacheTime", stopwatch.elapsed());
    }

    /**
     * Deletes the existing type definition files, then regenerates them for Apex, custom object
     * and standard object URIs in turn, so each run reflects only the current maps.
     */
    private void generateTypings() {
        StopwatchStepper stopwatchStepper = StopwatchStepper.createStarted();

        typings.removeTypeDefinitionFiles();
        typings.generateTypeDefinitions(apexUris);
        typings.generateTypeDefinitions(customObjectUris);
        typings.generateTypeDefinitions(standardObjectUris);

        stopwatchStepper.stop();
        telemetryData.add("generateTypingsTime", stopwatchStepper.elapsed());
    }

    synchronized long getUriCount(Map<String, Set<URI>> uriMap) {
        // Sums set sizes across namespaces. For example, {"": {a, b}, "ns": {c}} gives 3.
        return uriMap.values().stream().mapToLong(Collection::size).sum();
    }

    public synchronized void cacheCodeUnit(CodeUnit codeUnit) {
        compilerService.cacheCodeUnitForIndexerStartup(codeUnit);
    }

    /**
     * Inserts the unit into the index, then records its references against the unit's resource
     * file record. If insertion throws, the error is logged and sent, the failure flag is set, and
     * processing continues with an empty reference list.
     */
    @VisibleForTesting
    public synchronized void insertCodeUnit(CodeUnit codeUnit) {
        final IApexIndex apexIndex = apexIndexProvider.get();
        List<ReferenceInfo> referenceInfos;

        try {
            referenceInfos = apexIndex.insertCodeUnit(codeUnit);
        } catch (Exception e) {
            String errorTitle = "Exception thrown in traversing codeunit for references";
            logger.error(errorTitle, e);
            telemetryData.addError(errorTitle, e);
            telemetryHandler.send(telemetryData);
            exceptionThrownInInsertCodeUnit = true;
            referenceInfos = new ArrayList<>();
        }

        final IApexResourceFile resourceFile;

        // The record lookup happens under the database write lock, which is released even if the
        // lookup throws.
        apexIndex.getDb().acquireWriteLock();
        try {
            resourceFile = apexIndex.getResourceFile(codeUnit.getSourceFile().getKnownName());
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }

        // When no record exists under the unit's known name, the error is reported and no
        // references are created for that unit.
        if (resourceFile == null) {
            String errorTitle = String.format("Unable to find resource file for %s", codeUnit.getSourceFile().getKnownName());
            logger.error(errorTitle);
            telemetryData.add("Error", errorTitle);
            telemetryHandler.send(telemetryData);
            return;
        }
        referenceLocationProvider.createReferences(resourceFile, referenceInfos, apexIndex.getDb());
    }

    /**
     * Decides whether one file event forces a full rescan rather than an incremental change.
     * Anything under the object directories qualifies, as does a package-directory deletion that
     * matches index records other than the event's own URI. A deleted single class whose only
     * match is its own record returns false and is handled as a normal delete.
     */
    @VisibleForTesting
    public synchronized boolean isGrossChange(String path, FileChangeType changeType) {
        Path filePath = Paths.get(path.replaceFirst("file://", ""));

        // Any change to an sObject faux class. Needs to refresh everything.
        if (isSObjectFauxClass(filePath)) {
            return true;
        }

        // A file under a package directory was deleted.  Needs to refresh everything.
        // We can detect this use-case when fuzzyFindResourceFiles returns something other than what we sent in.
        if (changeType == FileChangeType.Deleted && isUnderPackageDirectory(filePath)) {
            final IApexIndex apexIndex = apexIndexProvider.get();
            // Try-with-resources releases the read lock when the result is returned.
            try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
                return apexIndex.fuzzyFindResourceFiles(path).stream()
                        .anyMatch(apexResourceFile -> !apexResourceFile.getFilename().equals(path));
            }
        }

        return false;
    }

    private synchronized Optional<SfdxProject> constructSfdxProject() {
        return sfdxProjectUtil.constructSfdxProject();
    }

    private void addApexUri(String namespace, URI docUri) {
        // The first URI for a namespace creates its set, and adding a URI that is already present
        // leaves the set unchanged.
        Set<URI> uris = apexUris.get(namespace);
        if (uris != null) {
            uris.add(docUri);
        } else {
            apexUris.put(namespace, Sets.newHashSet(docUri));
        }
    }

    private synchronized boolean isSObjectFauxClass(Path file) {
        // True for paths inside the standard or custom objects directory. A change to these files
        // is treated as gross in isGrossChange.
        return file.startsWith(sfdxProjectUtil.getStandardObjectsDir()) || file.startsWith(sfdxProjectUtil.getCustomObjectsDir());
    }

    private synchronized boolean isUnderPackageDirectory(Path file) {
        return sfdxProject.isPresent() && sfdxProject.get().isUnderPackageDirectory(file);
    }

    /**
     * A path counts only if it lies in a package directory or an objects directory; events and
     * edits for any other path are ignored.
     */
    private synchronized boolean isValidClass(Path file) {
        return isUnderPackageDirectory(file) || isSObjectFauxClass(file);
    }

    @Override
    public synchronized void didChangeConfiguration(
            DidChangeConfigurationParams didChangeConfigurationParams) {

    }

    @Override
    public synchronized void didChangeWatchedFiles(
            DidChangeWatchedFilesParams didChangeWatchedFilesParams) {
        // Events are only queued here; they are processed on the next scheduled iteration.
        fileEvents.addAll(VSCode.standardizeFileEvents(didChangeWatchedFilesParams.getChanges()));
        logger.debug("didChangeWatchedFiles " + this.fileEvents.size());
    }

    @VisibleForTesting
    synchronized void runOne() {
        // Forces one iteration even while initializing, then restores the flag
        final boolean priorIsInitializing = isInitializing;
        // The finally block restores the previous flag even if the iteration throws.
        try {
            isInitializing = false;
            runOneIteration();
        } finally {
            isInitializing = priorIsInitializing;
        }
    }

    /**
     * Makes two passes over the queue. The first inspects every queued event without removing any;
     * a gross change or a change to the project file discards the whole queue and reruns startup.
     * Otherwise the second pass drains the queue: created classes are added to apexUris and
     * inserted, changed ones are deleted and reinserted, and deleted ones are removed from the map
     * and the index. Event types other than these three are dropped.
     */
    @Override
    synchronized protected void runOneIteration() {
        if (isInitializing) {
            return;
        }
        final Path sfdxProjectFilePath = sfdxProjectUtil.getSfdxProjectPath();
        for (FileEvent fileEvent : fileEvents) {
            logger.debug("FileEvent: {} {}", fileEvent.getUri(), fileEvent.getType());
            // Paths.get throws for URIs that do not name a path on an installed file system.
            Path path = Paths.get(URI.create(fileEvent.getUri()));

            if (isGrossChange(fileEvent.getUri(), fileEvent.getType()) ||
                    Objects.equals(path, sfdxProjectFilePath)) {
                logger.info("Gross level change detected: ");
                // Clearing before reinitialize is safe because the full scan picks up every
                // pending change from disk.
                fileEvents.clear();
                reinitialize();
                return;
            }
        }

        while (!fileEvents.isEmpty()) {
            final FileEvent change = fileEvents.remove();
            final String uri = change.getUri();
            final Path path = Paths.get(URI.create(uri));

            // Skips non-.cls paths and files that belong to the standard Apex library.
            if (!CLS_MATCHER.matches(path) || sfdxProjectUtil.isStandardApex(uri)) {
                continue;
            }

            switch (change.getType()) {
                case Created:
                    if (isValidClass(path)) {
                        URI docUri = URI.create(uri);
                        // The namespace comes from the document service, so the URI lands under
                        // the same map key the scan would use.
                        String namespace = documentService.retrieveNamespace(docUri);
                        addApexUri(namespace, docUri);
                        insertTypeInfo(uri);
                    }
                    break;
                case Changed:
                    if (isValidClass(path)) {
                        updateTypeInfo(uri);
                    }
                    break;
                case Deleted:
                    if (isValidClass(path)) {
                        URI docUri = URI.create(uri);
                        String namespace = documentService.retrieveNamespace(docUri);
                        Set<URI> uris = apexUris.get(namespace);
                        // If the namespace has no set yet, there is nothing to remove from the
                        // map, but the index records are still deleted.
                        if (uris != null) {
                            uris.remove(docUri);
                        }
                        deleteTypeInfo(uri);
                    }
                    break;
            }
        }
    }

    /**
     * Runs when the scheduled service starts and again from reinitialize. It rebuilds the
     * telemetry and the project, reloads the URI maps, computes operations, and applies them only
     * when a project exists. Errors during application are logged and recorded, and the finally
     * block always clears isInitializing, releases the latch, clears the compiler cache and
     * signals doneIndexing to a connected client.
     */
    @Override
    public synchronized void startUp() {
        logger.info("ApexIndexer: Start indexer.");
        Stopwatch stopwatch = Stopwatch.createStarted();

        telemetryData = new TelemetryData("ApexIndexer");
        this.sfdxProject = constructSfdxProject();

        Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations;

        logger.info("ApexIndexer: Scanning user-defined types.");

        // Runs before the try block, so an exception thrown while computing operations propagates
        // out of startUp.
        sourceOperations = getApexIndexerOperationsForUris();

        isInitializing = true;

        // A latch left at zero by an earlier run is replaced so that waiters block on this run.
        // The initial latch, still at one, is reused for the first run.
        if (startupLatch.getCount() == 0) {
            startupLatch = new CountDownLatch(1);
        }

        try {
            sfdxProject.ifPresent(workspace -> {
                // Without a project, nothing is applied, including operations found for the
                // objects directories.
                if (!sourceOperations.isEmpty()) {
                    buildCache(sourceOperations);
                } else {
                    logger.info("ApexIndexer: No indexing changes found");
                }
            });
        } catch (Exception e) {
            telemetryData.add(e);
            logger.info("ApexIndexer: Error during startup", e);
        } finally {
            isInitializing = false;
            startupLatch.countDown();
            compilerService.clearCache();
            if (serverSetupProvider.get().getLanguageClient() != null) {
                serverSetupProvider.get().getLanguageClient().doneIndexing();
            }
        }

        stopwatch.stop();
        logIndexerStartupMetrics(stopwatch, telemetryData);
    }

    @Override
    protected Scheduler scheduler() {
        // The first iteration runs 10 seconds after start, then every 5 seconds at a fixed rate.
        return Scheduler.newFixedRateSchedule(10, 5, TimeUnit.SECONDS);
    }

    private void logIndexerStartupMetrics(Stopwatch stopwatch, TelemetryData telemetryData) {
        final long standardObjectsCount = getUriCount(standardObjectUris);
        final long customObjectsCount = getUriCount(customObjectUris);
        final long apexFilesCount = getUriCount(apexUris);
        // Only files with errors that lie in a package directory are counted, so errors in object
        // faux classes are excluded.
        final long errorFilesCount = getFilesWithErrorsFromDB().stream()
                .filter(filename -> isUnderPackageDirectory(Paths.get(URI.create(filename))))
                .count();

        Runtime rt = Runtime.getRuntime();
        final long totalMemory = getMemoryMB(rt.totalMemory());
        final long usedMemory = getMemoryMB(rt.totalMemory() - rt.freeMemory());

        telemetryData.add("StandardObjects", standardObjectsCount);
        telemetryData.add("CustomObjects", customObjectsCount);
        telemetryData.add("ApexFiles", apexFilesCount);
        telemetryData.add("ErrorFiles", errorFilesCount);
        telemetryData.add("Used Memory (MB)", usedMemory);
        telemetryData.add("Total Memory (MB)", totalMemory);
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));

        telemetryHandler.send(telemetryData);

        logger.info("ApexIndexer: StandardObjects: {}", standardObjectsCount);
        logger.info("ApexIndexer: CustomObjects: {}", customObjectsCount);
        logger.info("ApexIndexer: ApexFiles: {}", apexFilesCount);
        logger.info("ApexIndexer: ErrorFiles: {}", errorFilesCount);
        logger.info("ApexIndexer: Total Memory (MB): {}", totalMemory);
        logger.info("ApexIndexer: Used Memory (MB): {}", usedMemory);
        logger.info("ApexIndexer: Scanning user-defined types took {} ms.", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Classifies every workspace file against the index under one read lock. A file with no record
     * gives CREATE. A record scanned at or after the file's last modification, with an equal file
     * size, gives NO_CHANGE; anything else gives UPDATE. For example, a record scanned at 1000 ms
     * for a file modified at 900 ms with an unchanged size is NO_CHANGE, while a modification at
     * 1200 ms gives UPDATE. Records left without a file become DELETE operations. Results are
     * filtered by requiresChange, sorted by operation and then source group, and grouped by
     * operation.
     */
    private Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> getApexIndexerOperationsForUris() {
        final StopwatchStepper stopwatch = StopwatchStepper.createStarted();

        logger.info("ApexIndexer: Scanning workspace source.");
        final Map<String, Set<URI>> allUris = loadWorkspaceSourceUris();
        // Workspace URIs are flattened into strings so they can be compared directly with record
        // filenames when finding deletions.
        final Set<String> allUrisAsSet = allUris.values().parallelStream()
                .flatMap(Collection::parallelStream)
                .map(URI::toString)
                .collect(Collectors.toSet());

        stopwatch.mark("getApexResourceFiles");

        final List<IApexResourceFile> apexResourceFiles = getApexResourceFiles();

        final IApexIndex apexIndex = apexIndexProvider.get();
        final Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations;

        logger.info("ApexIndexer: Building change list.");

        stopwatch.mark("calculateSourceOperations");

        try (final IReader ignored = apexIndex.getDb().acquireReadLock()) {
            sourceOperations = Stream.concat(
                    // change and create cases
                    allUris.entrySet().stream().flatMap(entry -> {
                        final String namespace = entry.getKey();
                        final Set<URI> uris = entry.getValue();

                        return uris.stream().map(uri -> {
                            // An I/O failure, such as a file vanishing mid-scan, is rethrown
                            // unchecked by these helpers and ends the whole calculation.
                            final FileTime lastModified = getFileTime(uri);
                            final long fileSize = getFileSize(uri);
                            final SourceGroupEnum sourceGroup = getSourceGroup(uri);
                            final Optional<IApexResourceFile> apexResourceFile =
                                    Optional.ofNullable(apexIndex.findResourceFile(uri.toString()));

                            return new ApexIndexerOperationForUri(
                                    uri,
                                    namespace,
                                    apexResourceFile.orElse(null),
                                    apexResourceFile
                                            .map(arf ->
                                                    arf.getTimeLastScanned() >= lastModified.toMillis() && getFileSize(arf.getFilename()) == fileSize
                                                            ? ApexIndexerOperationEnum.NO_CHANGE
                                                            : ApexIndexerOperationEnum.UPDATE)
                                            .orElse(ApexIndexerOperationEnum.CREATE),
                                    sourceGroup,
                                    SourceGroupEnum.isGroupTrusted(sourceGroup),
                                    apexResourceFile.map(IApexResourceFile::getFilename).orElse(null));
                        });
                    }),

                    // delete case
                    apexResourceFiles.stream()
                            .filter(arf ->{
                                // A record becomes a deletion only if it is outside the standard
                                // Apex library, was not found in this scan, and lies in a package
                                // or objects directory. Deletion operations carry a null source
                                // URI and namespace; buildCache uses only their stored path.
                                final String filename = arf.getFilename();

                                return
                                        // exclude files from the StandardApexLibrary
                                        !filename.contains(Configuration.STANDARD_APEX_LIBRARY)

                                                // ignore found apex resources in allUris
                                                && !allUrisAsSet.contains(filename)

                                                // ignore db cached files not under the package directory or faux classes
                                                && (isUnderPackageDirectory(Paths.get(URI.create(filename)))
                                                || isSObjectFauxClass(Paths.get(URI.create(filename))));
                            })
                            .map(arf ->
                                    new ApexIndexerOperationForUri(
                                            null,
                                            null,
                                            arf,
                                            ApexIndexerOperationEnum.DELETE,
                                            SourceGroupEnum.ANY,
                                            false,
                                            arf.getFilename()))
            )
                    // filter on Operations that need action
                    .filter(ApexIndexerOperationForUri::requiresChange)
                    // sort to ensure deterministic behavior
                    .sorted(
                            Comparator.comparing(ApexIndexerOperationForUri::getOperation)
                                    .thenComparing(ApexIndexerOperationForUri::getSourceGroup)
                    )
                    // group by operation
                    .collect(Collectors.groupingBy(ApexIndexerOperationForUri::getOperation));
        }

        // Within each operation's list, entries keep the sorted source-group order, because
        // grouping preserves the stream's encounter order.
        stopwatch.mark("calculateSourceOperations_end");

        telemetryData.add("getApexResourceFilesTime", stopwatch.timeBetweenMarks("getApexResourceFiles", "calculateSourceOperations"));
        telemetryData.add("calculateSourceOperationsTime", stopwatch.timeBetweenMarks("calculateSourceOperations", "calculateSourceOperations_end"));

        return sourceOperations;
    }

    private long getFileSize(String string) {
        // Record filenames are URI strings, so they are parsed before their size is read.
        return getFileSize(URI.create(string));
    }

    private long getFileSize(URI uri) {
        // Wraps IOException as RuntimeException, so a missing file aborts the caller's stream.
        try {
            return Files.size(Paths.get(uri));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first matching check wins: custom object, then standard object, then standard Apex;
     * anything else is custom Apex.
     */
    private SourceGroupEnum getSourceGroup(URI uri) {
        String uriPath = uri.toString();

        if (sfdxProjectUtil.isCustomSObject(uriPath)) {
            return SourceGroupEnum.CUSTOM_SOBJECT;
        }

        if (sfdxProjectUtil.isStandardSObject(uriPath)) {
            return SourceGroupEnum.STANDARD_SOBJECT;
        }

        if (sfdxProjectUtil.isStandardApex(uriPath)) {
            return SourceGroupEnum.STANDARD_APEX_OBJECT;
        }

        return SourceGroupEnum.CUSTOM_APEX_OBJECT;
    }

    private static FileTime getFileTime(URI uri) {
        try {
            return Files.getLastModifiedTime(Paths.get(uri));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<IApexResourceFile> getApexResourceFiles() {
        // The read lock is held only for the lookup. The returned records are later checked
        // against the workspace in getApexIndexerOperationsForUris.
        try (final IReader ignored = apexIndexProvider.get().getDb().acquireReadLock()) {
            return apexIndexProvider.get().fuzzyFindResourceFiles(SOURCE_BASED_TYPES_SCHEME);
        }
    }

    /**
     * Replaces the standard and custom object maps on every call. apexUris is replaced only when a
     * project exists; otherwise it keeps its previous contents. The three maps are merged by
     * namespace, and a namespace present in more than one map gets a new set with the union of its
     * URIs. For example, "" mapped to {a} in the standard map and to {b} in the Apex map gives {a,
     * b}. Because the merge builds a new set, later edits by addApexUri do not reach the merged
     * result.
     */
    private Map<String, Set<URI>> loadWorkspaceSourceUris() {
        StopwatchStepper stopwatch = StopwatchStepper.createStarted();

        stopwatch.mark("getApexSourceFilesFromTools_StandardObjects");
        standardObjectUris =
                sfdxProjectUtil.getApexSourceFilesFromTools(sfdxProjectUtil.getStandardObjectsDir());

        stopwatch.mark("getApexSourceFilesFromTools_CustomObjects");
        customObjectUris =
                sfdxProjectUtil.getApexSourceFilesFromTools(sfdxProjectUtil.getCustomObjectsDir());

        stopwatch.mark("getApexUrisFromProject");
        sfdxProject.ifPresent(project -> apexUris = sfdxProjectUtil.getSfdxFiles(project));
        stopwatch.mark("getApexUrisFromProject_end");

        telemetryData.add("standardObjectsTime", stopwatch.timeBetweenMarks("getApexSourceFilesFromTools_StandardObjects", "getApexSourceFilesFromTools_CustomObjects"));
        telemetryData.add("customObjectsTime", stopwatch.timeBetweenMarks("getApexSourceFilesFromTools_CustomObjects", "getApexUrisFromProject"));
        telemetryData.add("apexFilesTime", stopwatch.timeBetweenMarks("getApexUrisFromProject", "getApexUrisFromProject_end"));

        return Stream
                .of(standardObjectUris, customObjectUris, apexUris)
                .parallel()
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (a, b) -> {
                            Set<URI> newSet = new HashSet<>();
                            newSet.addAll(a);
                            newSet.addAll(b);
                            return newSet;
                        }));
    }

    private Map<String, Set<URI>> getApexUrisFromProject() {
        return sfdxProject.map(sfdxProjectUtil::getSfdxFiles).orElseGet(HashMap::new);
    }

    private long getMemoryMB(long memoryData) {
        // Integer division truncates to whole megabytes; for example, 1,572,864 bytes gives 1.
        return memoryData / (1024L * 1024L);
    }

    @VisibleForTesting
    public CountDownLatch getStartupLatch() {
        // Not synchronized. It returns whichever latch is current, and a later startUp may replace
        // it.
        return startupLatch;
    }

    @VisibleForTesting
    synchronized public void insertTypeInfo(String uri) {
        insertTypeInfoReturnCodeUnit(uri);
    }

    @VisibleForTesting
    synchronized CodeUnit insertTypeInfoReturnCodeUnit(String uri) {
        Optional<Document> optDoc = documentService.retrieve(URI.create(uri));
        CodeUnit[] resultCodeUnit = { null };

        optDoc.ifPresent(
                doc -> {
                    CodeUnit codeUnit = compilerService.compile(doc);
                    insertCodeUnit(codeUnit);
                    resultCodeUnit[0] = codeUnit;
                });
        return resultCodeUnit[0];
    }

    /**
     * Under the write lock, every record fuzzily matching the URI has its types' lowercased Apex
     * names invalidated in the symbol cache before the record itself is deleted. The lock is
     * released even if deletion throws.
     */
    @VisibleForTesting
    synchronized public void deleteTypeInfo(String uri) {
        final IApexIndex apexIndex = apexIndexProvider.get();

        apexIndex.getDb().acquireWriteLock();
        try {
            apexIndex.fuzzyFindResourceFiles(uri).forEach(apexResourceFile -> {
                apexResourceFile
                        .getTypes()
                        .forEach(
                                type ->
                                        symbolProvider.invalidate(type.getTypeId().getApexName().toLowerCase()));
                apexResourceFile.delete();
            });
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }
    }

    @VisibleForTesting
    synchronized void updateTypeInfo(String uri) {
        // Deleting before inserting keeps a class from holding both its old and new records at
        // once.
        deleteTypeInfo(uri);
        insertTypeInfo(uri);
    }

    @Override
    public synchronized void handleDidOpen(DidOpenTextDocumentParams params) {

    }

    /**
     * Reindexes an edited class and each dependent compilation that the tracker hands over for it.
     * A version older than the stored one is ignored: with version 5 stored, version 4 returns
     * early, while 5 or 6 is processed. A null version skips the check. An early return skips the
     * telemetry send, while exceptions are recorded in telemetry and not rethrown.
     */
    @Override
    public synchronized void handleDidChange(DidChangeTextDocumentParams params) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String docUri = params.getTextDocument().getUri();
        TelemetryData telemetryData = new TelemetryData("ApexIndexer-handleDidChange");
        Integer documentVersion = params.getTextDocument().getVersion();

        try {

            if (documentVersion != null) {
                final int latestVersion =
                        currentDocVersion.getOrDefault(params.getTextDocument().getUri(), 0);

                if (documentVersion < latestVersion) {
                    return;
                }

                currentDocVersion.put(params.getTextDocument().getUri(), documentVersion);
            }

            if (isValidClass(Paths.get(URI.create(docUri)))) {
                updateTypeInfo(docUri);
                // removeForIndexing hands back the dependents to recompile, and each of them is
                // updated the same way as the edited document.
                List<String> dependentCompilations = dependentCompilationTracker.removeForIndexing(docUri);
                dependentCompilations.forEach(this::updateTypeInfo);
                telemetryData.add("DependentCompilations", dependentCompilations.size());
            }
        } catch (Exception e) {
            telemetryData.add(e);
        }

        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
    }

    private List<String> getFilesWithErrorsFromDB() {
        final IApexIndex apexIndex = apexIndexProvider.get();

        // The write lock is held while the error list is read, and is released even if reading
        // throws.
        apexIndex.getDb().acquireWriteLock();
        try {
            return apexIndex.getFilesWithErrors();
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }
    }

    @Override
    public synchronized void handleDidClose(DidCloseTextDocumentParams params) {

    }

    @Override
    public synchronized void handleDidSave(DidSaveTextDocumentParams params) {

    }

    @VisibleForTesting
    public boolean hasExceptionInProcessingCodeUnits() {
        // Reads the flag without synchronization.
        return exceptionThrownInInsertCodeUnit;
    }
}
