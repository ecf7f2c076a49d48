/*
 * Seeds the Apex index at server startup with built-in type infos and the Apex standard library,
 * then starts the background indexer. startUp checks whether the database is already set up. If it
 * is not, it writes the fixed BUILT_IN_TYPES set under a memory URI. SourceFilesCollector then
 * gathers the library's .cls sources from the classpath (a jar or a directory) and copies them
 * into versioned tools storage. Only sources that are not yet indexed, or were indexed from
 * another version, are compiled and converted into the database. Afterwards, artifacts of other
 * versions are deleted asynchronously and ApexIndexer is started. Timings and errors go to
 * telemetry.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.Namespaces;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;
import apex.jorje.lsp.impl.symbols.DatabaseSymbols;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.StopwatchStepper;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jdt.internal.core.nd.IReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * A Guava idle service: startUp and shutDown run on a thread of their own when the service is
 * started or stopped, and Guice keeps a single instance.
 */
@Singleton
public class ApexPreludeManagedService extends AbstractIdleService {
    /**
     * Filename of the resource file that holds the built-in types; if that file exists in the
     * database, the built-ins are treated as already written.
     */
    public static final String APEX_BUILT_IN_TYPES_URI = "memory://apex-built-in-types";
    /**
     * Prefix used in source known names while PRECOMPILING_SYSTEM_DB is set; toPlatformPath
     * replaces it with the local tools storage path when such a stored name is read back.
     */
    public static final String SYSTEM_DB_PLACEHOLDER_PATH_PREFIX = "/__SFDX_ProjecT_PaTh_PlaceHolder__";

    /**
     * Built-in types written to the database and registered in the TypeInfoCache.
     */
    static final Set<TypeInfo> BUILT_IN_TYPES = Sets.newHashSet(
        TypeInfos.OBJECT,
        TypeInfos.BLOB,
        TypeInfos.CURRENCY,
        TypeInfos.ID,
        TypeInfos.VOID,
        TypeInfos.DECIMAL,
        TypeInfos.DOUBLE,
        TypeInfos.LONG,
        TypeInfos.INTEGER,
        TypeInfos.BOOLEAN,
        TypeInfos.STRING,
        TypeInfos.DATE_TIME,
        TypeInfos.DATE,
        TypeInfos.LIST,
        TypeInfos.SET,
        TypeInfos.MAP,
        TypeInfos.EXCEPTION,
        TypeInfos.SOBJECT,
        InternalTypeInfos.ENUM,
        ApexStandardTypeInfos.APEX_OBJECT,
        ApexStandardTypeInfos.APEX_EXCEPTION
    );

    private static final Logger logger = LoggerFactory.getLogger(ApexPreludeManagedService.class);

    /**
     * Read by addKosherNamespacedClass: when true, known names are built from the placeholder
     * prefix rather than from the real tools storage path.
     */
    public static Boolean PRECOMPILING_SYSTEM_DB = false;

    private final ApexCompilerService compilerService;
    private final Provider<IApexIndex> apexIndexProvider;
    private final ConverterFactory converterFactory;
    private final ApexIndexer apexIndexer;
    private final TelemetryHandler telemetryHandler;
    private final ApexDocumentService documentService;
    private final Provider<ServerSetup> serverSetupProvider;
    /**
     * Shared by startUp and both scan methods, which each add entries to it; it is sent once, in
     * startUp's finally block.
     */
    private final TelemetryData telemetryData;

    @Inject
    public ApexPreludeManagedService(
        Provider<IApexIndex> apexIndexProvider,
        ApexCompilerService compilerService,
        ConverterFactory converterFactory, ApexIndexer apexIndexer,
        ApexDocumentService documentService, Provider<ServerSetup> serverSetupProvider
    ) {
        this.compilerService = compilerService;
        this.apexIndexProvider = apexIndexProvider;
        this.converterFactory = converterFactory;
        this.apexIndexer = apexIndexer;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
        this.documentService = documentService;
        this.serverSetupProvider = serverSetupProvider;
        this.telemetryData = new TelemetryData("ApexPrelude-startup");
    }

    @Override
    public void startUp() {
        StopwatchStepper stopwatch = StopwatchStepper.createStarted();
        stopwatch.mark("start");
        logger.info("Scanning built-in and system Apex types.");

        try {
            IApexIndex apexIndex = apexIndexProvider.get();
            telemetryData.add("isNewDb", apexIndex.isNewDb() ? "true" : "false");
            // When the database is already set up, neither scan runs here, so TypeInfoCache is not
            // filled with built-ins on this path. Startup goes straight to cleanup and the
            // indexer.
            if (!apexIndex.checkIfDbSetup()) {
                scanBuiltinTypeInfosIfNecessary();

                // getResource returns null when the library is not on the classpath; the resulting
                // NullPointerException is caught below and fails startup.
                URI standardLibUri = ApexPreludeManagedService.class.getClassLoader().getResource(Configuration.STANDARD_APEX_LIBRARY).toURI();
                SourceFilesCollector sourceCollector = new SourceFilesCollector(standardLibUri, documentService, apexIndex.getToolsStoragePath());
                scanApexStandardLibraryIfNecessary(sourceCollector.collectSources());
            }

            // Only schedules the cleanup and returns at once; it does not delay the indexer.
            removeOldArtifactsIfNecessary();

            logger.info("Starting ApexIndexer.");
            apexIndexer.startAsync();
            // With synchronized init jobs enabled, startUp blocks until the indexer is running;
            // otherwise it returns while the indexer may still be starting.
            if (serverSetupProvider.get().isEnableSynchronizedInitJobs()) {
                apexIndexer.awaitRunning();
            }
        } catch (Exception e) {
            telemetryData.add(e);
            logger.info("Error while scanning built-in and system Apex types.", e);
            // Rethrowing from startUp moves the Guava service into the failed state instead of
            // reporting it as running.
            throw new RuntimeException(e);
        } finally {
            // Runs on both success and failure, so startup telemetry is always sent; the log line
            // after the block is reached only on success.
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(MILLISECONDS));
            telemetryHandler.send(telemetryData);
        }
        logger.info("Scanning built-in and system Apex types took {} ms.", stopwatch.elapsed(MILLISECONDS));
    }

    @Override
    public void shutDown() throws Exception {
        logger.info("Prelude Service shutting down.");
    }

    @Override
    public String serviceName() {
        return "Apex Prelude Service";
    }

    @VisibleForTesting
    void scanBuiltinTypeInfosIfNecessary() {
        StopwatchStepper stopwatch = StopwatchStepper.createStarted();
        stopwatch.mark("scanBuiltinTypeInfosIfNecessary");
        logger.info("Scanning built-in Apex types.");
        IApexIndex apexIndex = apexIndexProvider.get();
        try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
            IApexResourceFile file = apexIndex.getResourceFile(APEX_BUILT_IN_TYPES_URI);
            if (file != null) {
                BUILT_IN_TYPES.forEach(TypeInfoCache::addBuiltInTypeInfo);
                return;
            }
        }

        // Acquired outside the try, so releaseWriteLock in finally runs only once the lock is
        // actually held.
        apexIndex.getDb().acquireWriteLock();
        try {
            IApexResourceFile resourceFile = apexIndex.getDb().createApexResourceFile();
            resourceFile.setFilename(APEX_BUILT_IN_TYPES_URI);
            resourceFile.setTimeLastScanned(System.currentTimeMillis());
            resourceFile.setError(false);

            TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
            // Each type is both persisted through the converter under the marker resource file and
            // registered in TypeInfoCache, so the cache matches the database on this path too.
            for (TypeInfo builtInType : BUILT_IN_TYPES) {
                converter.addType(builtInType);
                TypeInfoCache.addBuiltInTypeInfo(builtInType);
            }
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }
        logger.info("Finished Scanning built-in Apex types.");
        telemetryData.add("scannedBuiltInTypesTime", stopwatch.stop().elapsed(MILLISECONDS));
    }
    /**
     * Removes artifacts left over from other versions.
     */
    private void removeOldArtifactsIfNecessary() {
        // Started on the caller's thread, so the reported time includes the wait before the async
        // task runs.
        StopwatchStepper stopwatch = StopwatchStepper.createStarted();
        // Cleanup runs in the background, so startUp does not wait for it, and its errors never
        // reach the caller. It reports on telemetry of its own, sent once it is done.
        TelemetryData telemetryData = new TelemetryData("ApexPrelude-removeOldArtifacts");
        // With no executor given, runAsync uses the common ForkJoinPool; nothing waits on the
        // returned future, so its failures surface only through the logs and telemetry below.
        CompletableFuture.runAsync(() -> {
            // Searches the tools storage root down to depth 2 for three kinds of leftovers, each
            // tested against the current version directory name.
            try (Stream<Path> found = Files.find(apexIndexProvider.get().getToolsStoragePath(), 2, (path, attr) -> {
                // Case one: a directory named with exactly three digits, for example "057", that
                // is not the current version directory.
                if (attr.isDirectory()
                    && path.getFileName().toString().matches("[0-9]{3}")
                    && !path.endsWith(Configuration.VERSION.toString())) {
                    return true;
                }
                // Case two: a standard library directory whose parent is not the current version
                // directory.
                if (attr.isDirectory()
                    && path.endsWith(Configuration.STANDARD_APEX_LIBRARY)
                    && !path.getParent().endsWith(Configuration.VERSION.toString())) {
                    return true;
                }
                // Case three: an index file whose parent directory is not the current version
                // directory.
                if (attr.isRegularFile()
                    && path.endsWith(Configuration.INDEX_FILENAME)
                    && !path.getParent().endsWith(Configuration.VERSION.toString())) {
                    return true;
                }
                return false;
            })) {
                // Single-element array so the lambdas can increment it; it counts deleted files
                // only, not directories.
                int[] deleted = {0};
                found.forEach(path -> {
                    // Directories are removed depth-first: files in visitFile, then each directory
                    // in postVisitDirectory once its contents are gone.
                    if (Files.isDirectory(path)) {
                        try {
                            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                                @Override
                                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                    try {
                                        Files.delete(file);
                                        deleted[0]++;
                                    } catch (IOException ioe) {
                                        final String errorTitle = "Unable to delete old file in old directory.";
                                        logger.error(errorTitle, ioe);
                                        // Each failure sends the shared telemetry immediately, and
                                        // it is sent again with the totals at the end, so one run
                                        // can send it several times.
                                        telemetryData.addError(errorTitle, ioe);
                                        telemetryHandler.send(telemetryData);
                                    }

                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                                    try {
                                        // Fails if any file inside could not be deleted, because
                                        // the directory is then not empty; that failure is
                                        // reported and the walk continues.
                                        Files.delete(dir);
                                    } catch (IOException ioe) {
                                        final String errorTitle = "Unable to delete old directory.";
                                        logger.error(errorTitle, ioe);
                                        telemetryData.addError(errorTitle,ioe);
                                        telemetryHandler.send(telemetryData);
                                    }
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        } catch (IOException ioe) {
                            // ignored; delete failures are reported by the visitor
                        }
                    } else {
                        try {
                            // Non-directory matches are the old index files, deleted directly.
                            Files.delete(path);
                            deleted[0]++;
                        } catch (IOException ioe) {
                            final String errorTitle = "Unable to delete old file.";
                            logger.error(errorTitle, ioe);
                            telemetryData.addError(errorTitle, ioe);
                            telemetryHandler.send(telemetryData);
                        }
                    }
                });
                telemetryData.add("removedOldArtifactsTime", stopwatch.stop().elapsed(MILLISECONDS));
                telemetryData.add("removedOldArtifactsTotal", deleted[0]);
                telemetryHandler.send(telemetryData);
            } catch (IOException ioe) {
                final String errorTitle = "Unable to remove old artifacts.";
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }
        });
    }

    /**
     * Create the Fully.Qualified.Name for this file from its parent directory and file name.
     * @param filePath Path to Apex Class from which to extract namespace+classname
     * @return Fully Qualified Apex Class Name (excluding the .cls extension)
     */
    private String getApexNameFromPath(String filePath) {
        Path path = Paths.get(URI.create(filePath));
        return String.format("%s.%s", path.getParent().getFileName(), com.google.common.io.Files.getNameWithoutExtension(path.toString()));
    }

    @VisibleForTesting
    private void scanApexStandardLibraryIfNecessary(List<SourceFile> sourceFiles) {
        StopwatchStepper stopwatch = StopwatchStepper.createStarted();
        logger.info("Scanning Apex Standard Library.");
        IApexIndex apexIndex = apexIndexProvider.get();
        stopwatch.mark("scanApexStandardLibraryIfNecessary-filterSourceFiles");
        apexIndex.getDb().acquireWriteLock();
        List<SourceFile> filteredSourceFiles;
        try {
             filteredSourceFiles = sourceFiles.stream()
                    .filter(sf -> {
                        // Looks up the fully qualified name derived from the source's known name,
                        // for example "System.String".
                        IApexTypeId apexTypeId = apexIndex.findExactTypeId(getApexNameFromPath(sf.getKnownName()));
                        if (apexTypeId == null || apexTypeId.getType() == null) {
                            // type not indexed yet: store the file and keep it for compilation
                            documentService.store(URI.create(sf.getKnownName()), sf.getBody(), sf.getNamespace().getGlobal());
                            return true;
                        } else {
                            IApexResourceFile resourceFile = apexTypeId.getType().getFile();
                            // toPlatformPath may rewrite and persist the stored filename; this is
                            // why the filter runs under the write lock.
                            String filename = toPlatformPath(resourceFile, apexIndex);
                            // An already indexed type is recompiled only when its stored path does
                            // not look like a current-version tools storage path.
                            return !fileIsCurrentVersion(filename);
                        }
                    }).collect(Collectors.toList());
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }
        stopwatch.mark("scanApexStandardLibraryIfNecessary-updateSourceFiles");

        telemetryData.add("scanApexStandardLibraryIfNecessary-filteredSourceFilesTime",
                stopwatch.timeBetweenMarks("scanApexStandardLibraryIfNecessary-filterSourceFiles","scanApexStandardLibraryIfNecessary-updateSourceFiles", MILLISECONDS));

        for (CodeUnit codeUnit : compilerService.compile(filteredSourceFiles)) {
            apexIndex.getDb().acquireWriteLock();
            try {
                IApexResourceFile resourceFile = apexIndex.getDb().createApexResourceFile();
                resourceFile.setFilename(codeUnit.getSourceFile().getKnownName());
                resourceFile.setTimeLastScanned(System.currentTimeMillis());
                // The file is still written when compilation reported errors; the flag records
                // that it had errors.
                resourceFile.setError(!codeUnit.getErrors().isEmpty());

                TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
                // Adds the top-level type; the traversal below adds its nested classes to the same
                // resource file.
                converter.addType(codeUnit.getType());

                codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
                    @Override
                    public boolean visit(UserClass node, NoopScope scope) {
                        return true;
                    }

                    @Override
                    public void visitEnd(UserClass node, NoopScope scope) {
                        super.visitEnd(node, scope);
                        // Top-level classes are skipped here because they were already added
                        // through codeUnit.getType().
                        if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                            insertTypeInfo(node.getDefiningType());
                        }
                    }

                    private void insertTypeInfo(TypeInfo type) {
                        TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
                        converter.addType(type);
                    }
                }, NoopScope.get());
            } catch (Throwable t) {
                String errorTitle = "Something went wrong";
                logger.error(errorTitle, t);
                telemetryData.addError(errorTitle, t);
                telemetryHandler.send(telemetryData);
                throw t;
            } finally {
                apexIndex.getDb().releaseWriteLock();
            }
            // Substring match, so any known name containing "Database.cls" triggers the patch. It
            // runs outside the write lock, after that unit has been written.
            if (codeUnit.getSourceFile().getKnownName().contains("Database.cls")) {
                logger.info("Patching standard library for System.Database.* methods");
                new DatabaseSymbols().patch(apexIndexProvider.get());
                logger.info("Done patching standard library for System.Database.* methods");
            }
        }
        stopwatch.mark("scanApexStandardLibraryIfNecessary-updateSourceFiles-end");

        telemetryData.add("scanApexStandardLibraryIfNecessary-updateSourceFilesTime",
                stopwatch.timeBetweenMarks("scanApexStandardLibraryIfNecessary-updateSourceFiles","scanApexStandardLibraryIfNecessary-updateSourceFiles-end", MILLISECONDS));

        stopwatch.mark("scanApexStandardLibraryIfNecessary-compile");
        logger.info("Done scanning Apex Standard Library.");
        telemetryData.add("scannedApexStandardLibraryTime", stopwatch.stop().elapsed(MILLISECONDS));
        // Records the number of collected sources next to the number actually recompiled.
        telemetryData.add("scannedApexStandardLibrarySourceFilesTotal", sourceFiles.size());
        telemetryData.add("scannedApexStandardLibraryFilteredSourceFilesTotal", filteredSourceFiles.size());
    }

    private boolean fileIsCurrentVersion(String filename) {
     // A pure substring test: the name must contain all four configured fragments, anywhere and in
     // any order, to count as current.
     return filename.contains(Configuration.SFDX_STORAGE_LOCATION)
             && filename.contains(Configuration.TOOLS_STORAGE_LOCATION)
             && filename.contains(Configuration.STANDARD_APEX_LIBRARY)
             && filename.contains(Configuration.VERSION.toString());
    }

    private String toPlatformPath(IApexResourceFile resourceFile, IApexIndex apexIndex) {
        String filename = resourceFile.getFilename();
        if (filename.contains(SYSTEM_DB_PLACEHOLDER_PATH_PREFIX)) {
            // Replace the placeholder prefix path with the tools path
            filename = filename.replace(SYSTEM_DB_PLACEHOLDER_PATH_PREFIX, apexIndex.getToolsStoragePath().toString());
            // Clean up the path and make something valid for URI.create
            filename = filename.replaceAll("^file://", "");
            // On Windows, the tools path starts with a drive letter, so the text after the
            // stripped scheme starts with "/C:"; the leading slash is removed so Paths.get accepts
            // the path.
            if (filename.startsWith("/") && SystemUtils.IS_OS_WINDOWS) {
                filename = filename.substring(1);
            }
            if (SystemUtils.IS_OS_WINDOWS) {
                filename = filename.replace("/", File.separator);
            }
            Path p = Paths.get(filename);
            // Converting back to a normalized file URI makes the result comparable with the known
            // names built in addKosherNamespacedClass.
            filename = p.toUri().normalize().toString();
            resourceFile.setFilename(filename);
        }

        return filename;
    }

    @VisibleForTesting
    static final class SourceFilesCollector {
        final static int NAMESPACE_AND_CLASS_PARTS = 2;
        private final URI uri;
        private final ApexDocumentService documentService;
        private final Path toolsStoragePath;
        private final TelemetryHandler telemetryHandler;
        private final TelemetryData telemetryData;

        SourceFilesCollector(URI uri, ApexDocumentService documentService, Path toolsStoragePath) {
            this.uri = uri;
            this.documentService = documentService;
            this.toolsStoragePath = toolsStoragePath;
            this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
            telemetryData = new TelemetryData("ApexPrelude-SourceFilesCollector");
        }

        /**
         * On an IOException the walk stops, the error is reported, and the sources gathered so far
         * are still returned.
         */
        List<SourceFile> collectSources() {
            StopwatchStepper stopwatch = StopwatchStepper.createStarted();
            stopwatch.mark("collectSources");
            logger.info("Collecting built-in standard types from jar");
            final List<SourceFile> sourceFiles = Lists.newArrayList();
            try {
                loadAndVisitSources(new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        addApexClassFiles(file, sourceFiles);

                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException ioe) {
                String errorTitle = "Unable to analyze built-in standard type from filesystem";
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }

            telemetryData.add("collectSourcesTime", stopwatch.stop().elapsed(MILLISECONDS));
            telemetryData.add("collectSourcesFiles", sourceFiles.size());
            logger.info("Done collecting built-in standard types from jar");

            return sourceFiles;
        }

        /**
         * For a jar URI, a zip file system is mounted and the library is found at its configured
         * path inside the jar. Otherwise the URI names the library directory itself.
         */
        void loadAndVisitSources(SimpleFileVisitor<Path> visitor) throws IOException {
            FileSystem fs = null;
            Path path;

            if (uri.getScheme().startsWith("jar")) {
                fs = FileSystems.newFileSystem(uri, Maps.newHashMap());
                path = fs.getPath(Configuration.STANDARD_APEX_LIBRARY);
            } else {
                path = Paths.get(uri);
            }

            try {
                Files.walkFileTree(path, visitor);
            } finally {
                if (fs != null) {
                    // Closing the mounted zip file system lets a later call mount it again;
                    // opening it while it is still open raises FileSystemAlreadyExistsException.
                    fs.close();
                }
            }
        }

        void addApexClassFiles(Path file, List<SourceFile> sourceFiles) throws IOException {
            String namespace;
            // The namespace is the parent folder name, so .../System/String.cls gives "System";
            // files other than .cls are ignored.
            if (file.toString().endsWith(".cls")) {
                namespace = file.getParent().getFileName().toString();
                addKosherNamespacedClass(file, sourceFiles, namespace);
            }
        }

        void addKosherNamespacedClass(Path file, List<SourceFile> sourceFiles, String namespace) throws IOException {
            StopwatchStepper stopwatch = StopwatchStepper.createStarted();
            stopwatch.mark("addKosherNamespacedClass");
            // Only namespaces listed in Namespaces.NAMESPACES, or an empty one, are kept; files in
            // other folders are skipped.
            if (Namespaces.NAMESPACES.contains(namespace) || Strings.isNullOrEmpty(namespace)) {
                final String uriPath;
                String fileName = file.toUri().toString();
                // The copy keeps the path from the library folder onward. If the folder name is
                // absent, indexOf gives -1, the index becomes 0, and the whole URI string is
                // appended instead.
                int index = Math.max(0, fileName.indexOf(Configuration.STANDARD_APEX_LIBRARY + "/"));
                Path sfdxFileLocation = Paths.get(toolsStoragePath.toString(),
                        Configuration.VERSION.toString(),
                        fileName.substring(index));
                if (PRECOMPILING_SYSTEM_DB) { // use "placeholder" path
                    Path path = Paths.get(SYSTEM_DB_PLACEHOLDER_PATH_PREFIX, Configuration.VERSION.toString(),
                            fileName.substring(index));
                    uriPath = path.toUri().toString();
                } else { // use real path
                    uriPath = sfdxFileLocation.toUri().toString();
                }
                String source = new String(Files.readAllBytes(file));
                // An existing copy is never overwritten, so it keeps whatever content was written
                // first for this version directory.
                if (!Files.exists(sfdxFileLocation)) {
                    Files.createDirectories(sfdxFileLocation.getParent());
                    Files.writeString(sfdxFileLocation, source);
                }
                // The known name is a URI string: getApexNameFromPath parses it later, and
                // fileIsCurrentVersion and toPlatformPath compare it once it is stored as the
                // resource filename.
                SourceFile sourceFile = SourceFile.builder()
                        .setNamespace(apex.jorje.semantic.compiler.Namespaces.create(namespace))
                        .setBody(source)
                        .setKnownName(uriPath)
                        .setTrusted(true)
                        .setFileBased(true)
                        .build();
                sourceFiles.add(sourceFile);
            }
            telemetryData.add("addKosherNamespacedClassTime", stopwatch.stop().elapsed(MILLISECONDS));
            // Records the size of the whole list, so the value is the running total of collected
            // files rather than one per call.
            telemetryData.add("addKosherNamespacedClassFiles", sourceFiles.size());
        }
    }
}
