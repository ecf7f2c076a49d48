/*
 * Reads the project description file at the server root, parses it into an SfdxProject and walks
 * its package directories and each installed package folder under the tools folder. From these
 * walks it collects Apex class and trigger URIs grouped by namespace. Package directories take the
 * project's namespace, while each installed package takes the namespace from its own description
 * file. It also resolves the namespace of a single file and builds the tools, SObject and standard
 * library folder paths from the root path the ServerSetup provider gives at call time. Nothing is
 * cached: every scan re-reads the project file, and read or parse failures are logged and sent as
 * telemetry instead of thrown.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.index.SfdxProjectPOJO;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SfdxProjects {
    private static final Logger logger = LoggerFactory.getLogger(SfdxProjects.class);
    /**
     * Obtained from TelemetryFactory at construction rather than injected; every error branch
     * below reports through it.
     */
    private final TelemetryHandler telemetryHandler;

    /**
     * Consulted on each call, so all derived paths follow the current root path of the server
     * setup.
     */
    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public SfdxProjects(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Looks only at the last "/"-separated element, and only when it ends in .cls after
     * lowercasing, so any namespace returned is lowercase; every other input gives an empty
     * string.
     */
    public static String getNamespaceForSObject(String filePathString) {
        // The last element in the path is the SObject class file name
        String[] splitPath = filePathString.split("/");
        String namespace = "";
        // String.split drops trailing empty strings, so an input such as "/" yields a zero-length
        // array, and this check then leaves the namespace empty.
        if (splitPath.length > 0) {
            String className = splitPath[splitPath.length - 1].toLowerCase();
            if (className.endsWith(".cls")) {
                // Namespaced SObject class names contain at least two "__" separators;
                // the namespace is the part before the first one
                String[] splitName = className.split(Configuration.SOBJECT_CUSTOM_SEPARATOR);
                // A name that splits into exactly two pieces gives no namespace, while one that
                // splits into three pieces gives its first piece.
                if (splitName.length > 2) {
                    namespace = splitName[0];
                }
            }
        }
        return namespace;
    }

    /**
     * Synchronized and re-reads the file on each call. A missing file, an unreadable file or
     * invalid JSON all give an empty Optional, the last two after logging and telemetry; other
     * exceptions from SfdxProject.from are not caught here.
     */
    public synchronized Optional<SfdxProject> constructSfdxProject() {
        SfdxProject sfdxProject = null;
        Path sfdxProjectFilePath = getSfdxProjectPath();
        // Created for each call and sent only when reading or parsing fails.
        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());
        if (Files.exists(sfdxProjectFilePath)) {
            try {
                // The whole file is read into memory and decoded with the platform default charset
                // before parsing.
                sfdxProject = SfdxProject.from(
                        new String(Files.readAllBytes(sfdxProjectFilePath)),
                        serverSetupProvider.get());
            } catch (final IOException ioe) {
                String errorTitle = String.format("Failed to retrieve contents of %s", sfdxProjectFilePath);
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            } catch (final JsonSyntaxException jse) {
                String errorTitle = String.format("Contents of %s is invalid json", sfdxProjectFilePath);
                logger.error(errorTitle, jse);
                telemetryData.addError(errorTitle, jse);
                telemetryHandler.send(telemetryData);
            }
        }
        return Optional.ofNullable(sfdxProject);
    }

    /**
     * Returns project file Uris grouped by namespace.
     */
    public synchronized Map<String, Set<URI>> getSfdxFiles(final SfdxProject sfdxProject) {
        // A new map is returned on each call and filled in place by the visitor; the project
        // passed in must not be null because its fields are read directly.
        Map<String, Set<URI>> mapApexUris = Maps.newHashMap();
        visitSfdxFiles(sfdxProject, new StandardProjectFileVisitor(mapApexUris));
        return mapApexUris;
    }

    /**
     * Returns project file Uris grouped by namespace.
     */
    public synchronized Map<String, Set<URI>> getSfdxFiles() {
        // When no project can be built the walk is skipped and this map comes back empty.
        Map<String, Set<URI>> mapApexUris = Maps.newHashMap();
        visitSfdxFiles(new StandardProjectFileVisitor(mapApexUris));
        return mapApexUris;
    }

    /**
     * Returns project class file Uris grouped by namespace.
     */
    public synchronized Map<String, Set<URI>> getClassFiles() {
        // Unlike getSfdxFiles, triggers are left out and URIs are stored without normalization.
        Map<String, Set<URI>> mapApexUris = Maps.newHashMap();
        visitSfdxFiles(new ProjectClassFileVisitor(mapApexUris));
        return mapApexUris;
    }

    /**
     * Passes false, so callers of this public form never reach the SObject branch.
     */
    public String getNamespaceForFile(Path file, SfdxProject project) {
        return getNamespaceForFile(file, project, false);
    }

    /**
     * Checks run in a fixed order and the first match wins: the package directory gives the
     * project namespace, and the installed packages folder gives that package's namespace. SObject
     * paths, when requested, take it from the file name. Paths containing the standard library
     * folder name use the parent folder name, so .../StandardApexLibrary/System/String.cls gives
     * System; anything else gets an empty namespace.
     */
    private String getNamespaceForFile(Path file, SfdxProject project, boolean getSObjectNamespace) {
        String namespace;

        // If the file is from the package directory, then get the project namespace from the sfdx-project.json
        if (project.isUnderPackageDirectory(file)) {
            namespace = project.namespace;
        } else if (isUnderReferencedPackages(file, project)) {
            namespace = getReferencedPackageNamespace(file, project);
        } else if (getSObjectNamespace && isSObject(file.toString())) {
            namespace = getNamespaceForSObject(file.toString());
        } else if (isUnderStandardApexLibrary(file, project)) {
            // The directory hierarchy under StandardApexLibrary is
            // .sfdx/tools/${version}/StandardApexLibrary/<namespace>/<Class>.cls
            namespace = file.getParent().getFileName().toString();
        } else {
            namespace = "";
        }

        // A project or installed package without a namespace leaves null here, which callers
        // receive as an empty string.
        return namespace != null ? namespace : "";
    }

    /**
     * These public getters read the root path at call time and hand it to the private overloads
     * below.
     */
    public Path getStandardObjectsDir() {
        return getStandardObjectsDir(serverSetupProvider.get().getRootPath());
    }

    public Path getCustomObjectsDir() {
        return getCustomObjectsDir(serverSetupProvider.get().getRootPath());
    }

    public Path getSObjectsDir() {
        return getSObjectsDir(serverSetupProvider.get().getRootPath());
    }

    /**
     * The tools folder under the storage folder at the root; the standard library, SObject and
     * installed packages folders all sit beneath it.
     */
    public Path getSFDXToolsDir() {
        return Paths.get(serverSetupProvider.get().getRootPath(),
                Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION);
    }

    private Path getStandardObjectsDir(final String rootPath) {
        return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION,
                Configuration.SOBJECTS_DIR, Configuration.STANDARD_FAUX_CLASSES_DIR);
    }

    private Path getStandardApexLibDir() {
        return getStandardApexLibDir(serverSetupProvider.get().getRootPath());
    }

    /**
     * Places Configuration.VERSION as a folder level between the tools folder and the standard
     * library folder.
     */
    private Path getStandardApexLibDir(final String rootPath) {
        return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION,
                Configuration.VERSION.toString(), Configuration.STANDARD_APEX_LIBRARY);
    }

    private Path getCustomObjectsDir(final String rootPath) {
        return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION,
                Configuration.SOBJECTS_DIR, Configuration.CUSTOM_FAUX_CLASSES_DIR);
    }

    private Path getSObjectsDir(final String rootPath) {
        return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION, Configuration.SOBJECTS_DIR);
    }

    public Path getSfdxProjectPath() {
        return Paths.get(serverSetupProvider.get().getRootPath(), Configuration.SFDX_PROJECT_FILE);
    }

    public Path getSfdxProjectRootPath() {
        return Paths.get(serverSetupProvider.get().getRootPath());
    }

    /**
     * These tests apply shared predicates to the path text, not to the file system.
     */
    public boolean isSObject(String filePath) {
        return Predicates.SOBJECTS_PREDICATE.test(filePath);
    }

    public boolean isCustomSObject(final String filePath) {
        return Predicates.CUSTOM_SOBJECTS_PREDICATE.test(filePath);
    }

    public boolean isStandardSObject(final String filePath) {
        return Predicates.STANDARD_SOBJECTS_PREDICATE.test(filePath);
    }

    public boolean isStandardApex(final String filePath) {
        return Predicates.STANDARD_APEX_LIBRARY_PREDICATE.test(filePath);
    }

    /**
     * Each package directory with a path is walked with the project namespace, and a failure in
     * one is logged and reported before the loop moves on. Installed packages are walked
     * afterwards, each with its own namespace, and the same TelemetryData instance is reused for
     * every error in one call.
     */
    private synchronized void visitSfdxFiles(final SfdxProject sfdxProject, final ProjectFileVisitor visitor) {
        String projectNamespace = sfdxProject.namespace;
        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());
        // A project without package directories goes straight to the installed packages stage.
        if (sfdxProject.packageDirectories != null) {
            for (final SfdxProjectPOJO.PackageDirectoriesPOJO pkg : sfdxProject.packageDirectories) {
                // Skip package directories that have no path value
                if (pkg.path != null) {
                    // pkg.path is joined under the current root path.
                    Path pkgPath = Paths.get(serverSetupProvider.get().getRootPath(), pkg.path);
                    try {
                        // SimpleFileVisitor rethrows failures on single files, so an unreadable
                        // file ends this directory's walk and lands in the catches below; entries
                        // collected before it stay in the map.
                        Files.walkFileTree(pkgPath, new PackagesFileVisitor(projectNamespace, visitor));
                    } catch (final NoSuchFileException ioe) {
                        String errorTitle = String.format("Package directory %s does not exist! Check sfdx-project.json.", pkgPath);
                        logger.error(errorTitle, ioe);
                        telemetryData.addError(errorTitle, ioe);
                        telemetryHandler.send(telemetryData);
                    } catch (final IOException ioe) {
                        String errorTitle = String.format("Failed to retrieve contents of %s, due to error \"%s\"", pkgPath, ioe.getMessage());
                        logger.error(errorTitle, ioe);
                        telemetryData.addError(errorTitle, ioe);
                        telemetryHandler.send(telemetryData);
                    }
                }
            }
        }

        // When the installed packages folder is absent this whole stage is skipped without any
        // report.
        final Path referencedPackagesRoot = getInstalledPackagesFolder(sfdxProject);
        if (Files.exists(referencedPackagesRoot)) {
            try {
                // listFiles returns null if the folder cannot be listed, even though it exists; that
                // is reported like any other failure to read it.
                File[] installedPackages = new File(referencedPackagesRoot.toString()).listFiles();
                if (installedPackages == null) {
                    throw new IOException("Not a readable folder: " + referencedPackagesRoot);
                }
                // Only subfolders are walked and loose files at this level are ignored; because
                // one try surrounds the loop, an IOException skips all remaining packages.
                for (File installedPackage : installedPackages) {
                    if (installedPackage.isDirectory()) {
                        // Looked up per package folder, so classes from different installed
                        // packages land under different map keys.
                        String namespace = getInstalledPackageNamespace(installedPackage.toPath());
                        Files.walkFileTree(installedPackage.toPath(), new PackagesFileVisitor(namespace, visitor));
                    }
                }
            } catch (final IOException ioe) {
                String errorTitle = String.format("Failed to retrieve contents of %s", referencedPackagesRoot);
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }
        }
    }

    /**
     * Walks a single tool folder and files every .cls under the empty-string namespace. A missing
     * folder gives an empty map, and a failed walk returns whatever was collected before the
     * error.
     */
    public Map<String, Set<URI>> getApexSourceFilesFromTools(final Path path) {
        Map<String, Set<URI>> fileUris = Maps.newHashMap();
        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());
        if (Files.exists(path)) {
            try {
                Files.walkFileTree(path, new SObjectsFileVisitor(fileUris));
            } catch (final IOException ioe) {
                String errorTitle = String.format("Failed to retrieve contents of %s", path);
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }
        }
        return fileUris;
    }

    /**
     * Does nothing when no project can be built.
     */
    private synchronized void visitSfdxFiles(final ProjectFileVisitor visitor) {
        Optional<SfdxProject> sfdxProjectOptional = constructSfdxProject();
        if (sfdxProjectOptional.isPresent()) {
            SfdxProject sfdxProject = sfdxProjectOptional.get();
            visitSfdxFiles(sfdxProject, visitor);
        }
    }

    /**
     * Path.startsWith compares whole path elements, so a sibling folder whose name merely begins
     * with the same text does not match.
     */
    private boolean isUnderReferencedPackages(Path file, SfdxProject project) {
        Path referencedPackagesRoot = getInstalledPackagesFolder(project);
        return file.startsWith(referencedPackagesRoot);
    }

    /**
     * The file must lie under the root path and its path text must contain the library folder name
     * somewhere; the version level is not checked.
     */
    private boolean isUnderStandardApexLibrary(Path file, SfdxProject project) {
        return file.startsWith(project.getServerSetup().getRootPath()) && file.toString().contains(Configuration.STANDARD_APEX_LIBRARY);
    }

    /**
     * @param pkgFolder folder Path under installed packages
     * @return namespace of referenced package under installed-package.json
     */
    private String getInstalledPackageNamespace(Path pkgFolder) {
        // The namespace file sits directly in the package folder; without it the namespace is
        // empty.
        Path pathToNamespaceFile = Paths.get(pkgFolder.toString(), Configuration.INSTALLED_PACKAGE_FILE);
        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());
        if (Files.exists(pathToNamespaceFile)) {
            try {
                // Gson fills the namespace field by name and ignores other keys, so JSON without
                // that key leaves it null.
                InstalledPackagePOJO installedPackagePojo = new Gson().fromJson(new String(Files.readAllBytes(pathToNamespaceFile)), InstalledPackagePOJO.class);
                // An empty file parses to null and gives no namespace.
                return installedPackagePojo == null ? "" : installedPackagePojo.namespace;
            } catch (IOException ioe) {
                String errorTitle = String.format("Failed to retrieve contents of %s", pathToNamespaceFile);
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
                return "";
            } catch (final JsonSyntaxException jse) {
                String errorTitle = String.format("Contents of %s is invalid json", pathToNamespaceFile);
                logger.error(errorTitle, jse);
                telemetryData.addError(errorTitle, jse);
                telemetryHandler.send(telemetryData);
                return "";
            }
        }
        return "";
    }

    /**
     * For root/.../installedPackages/pkgA/classes/Foo.cls the relative path is
     * pkgA/classes/Foo.cls, its first element is pkgA, and the namespace is read from that package
     * folder.
     */
    private String getReferencedPackageNamespace(Path file, SfdxProject project) {
        Path referencedPackagesRoot = getInstalledPackagesFolder(project);
        Path relativePathToFile = referencedPackagesRoot.relativize(file);
        // First element in this path is the enclosing installed package folder
        Path enclosingPkg = relativePathToFile.subpath(0, 1);
        Path packagePath = Paths.get(referencedPackagesRoot.toString(), enclosingPkg.toString());
        return getInstalledPackageNamespace(packagePath);
    }

    /**
     * Uses the project's own ServerSetup for the root path rather than the injected provider.
     */
    private Path getInstalledPackagesFolder(SfdxProject project) {
        return Paths.get(project.getServerSetup().getRootPath(),
                Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION, Configuration.INSTALLED_PACKAGES);
    }

    /**
     * Lets one walk hand a namespace along with each file, so the collecting visitors need not
     * work it out themselves.
     */
    interface ProjectFileVisitor {
        FileVisitResult visitFile(final String namespace, final Path file, final BasicFileAttributes attrs);
    }

    /**
     * Binds one namespace to one directory walk and forwards each file to the wrapped visitor;
     * directory handling and failures keep SimpleFileVisitor's defaults.
     */
    private class PackagesFileVisitor extends SimpleFileVisitor<Path> {
        private final ProjectFileVisitor visitor;
        private final String namespace;

        PackagesFileVisitor(String namespace, ProjectFileVisitor visitor) {
            this.visitor = visitor;
            this.namespace = namespace;
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
            return visitor.visitFile(this.namespace, file, attrs);
        }
    }

    /**
     * Collects .cls and trigger files into the caller's map, one set per namespace; URIs are
     * normalized, dropping . and .. segments, and the set discards duplicates.
     */
    private class StandardProjectFileVisitor implements ProjectFileVisitor {
        final Map<String, Set<URI>> apexUris;

        StandardProjectFileVisitor(final Map<String, Set<URI>> apexUris) {
            this.apexUris = apexUris;
        }

        @Override
        public FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs) {
            if (ApexIndexer.CLS_MATCHER.matches(file) || ApexIndexer.TRG_MATCHER.matches(file)) {
                URI docUri = file.toUri().normalize();
                // The set for a namespace is created with its first file, and later files are
                // added to it.
                Set<URI> uris = apexUris.get(namespace);
                if (uris != null) {
                    uris.add(docUri);
                } else {
                    apexUris.put(namespace, Sets.newHashSet(docUri));
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Groups the same way as the standard visitor but accepts only .cls files and keeps the URI
     * exactly as toUri gives it.
     */
    private class ProjectClassFileVisitor implements ProjectFileVisitor {
        final Map<String, Set<URI>> apexUris;

        ProjectClassFileVisitor(final Map<String, Set<URI>> apexUris) {
            this.apexUris = apexUris;
        }

        @Override
        public FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs) {

            if (ApexIndexer.CLS_MATCHER.matches(file)) {
                URI docUri = file.toUri();
                Set<URI> uris = apexUris.get(namespace);
                if (uris != null) {
                    uris.add(docUri);
                } else {
                    apexUris.put(namespace, Sets.newHashSet(docUri));
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * No namespace is resolved here, so every .cls file found goes under the empty-string key.
     */
    private class SObjectsFileVisitor extends SimpleFileVisitor<Path> {
        private final Map<String, Set<URI>> sobjectUris;

        SObjectsFileVisitor(Map<String, Set<URI>> sobjectUris) {
            this.sobjectUris = sobjectUris;
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
            if (ApexIndexer.CLS_MATCHER.matches(file)) {
                String namespace = "";
                URI docUri = file.toUri().normalize();
                Set<URI> uris = sobjectUris.get(namespace);
                if (uris != null) {
                    uris.add(docUri);
                } else {
                    sobjectUris.put(namespace, Sets.newHashSet(docUri));
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Currently only used for parsing namespace.
     */
    private class InstalledPackagePOJO {
        /**
         * Null when the package's JSON has no namespace key.
         */
        String namespace;
    }
}
