/*
 * Wraps one ApexDb and answers the server's look-ups from its Store. Files are keyed by
 * standardized URI and type ids by Store.key of the Apex name, both in sorted maps, so prefix
 * queries are sub-map ranges. Reads go through read(), which holds the read lock only for the
 * query itself. Inserting a compiled unit builds a resource file under the write lock and hands
 * its types to TypeInfoConverter, and releasing that lock schedules a delayed save.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexReference;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.db.interfaces.IDb;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.lsp.impl.services.ApexPreludeManagedService;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * The index of one workspace, kept in {@code <root>/.sfdx/tools/<VERSION>/apex.db}. Look-ups take
 * the read lock themselves, inserts the write lock; {@link #getOrCreateApexTypeId} expects the
 * caller to hold the write lock.
 */
public final class ApexIndex implements IApexIndex {
    /**
     * ApexDb saves only while this folder exists, since it lies two levels above dbPath.
     */
    private final Path toolsStoragePath;
    private final Path dbPath;
    private final ApexDb db;

    public ApexIndex(Path workspaceRoot) {
        this.toolsStoragePath = workspaceRoot.resolve(Configuration.SFDX_STORAGE_LOCATION)
                .resolve(Configuration.TOOLS_STORAGE_LOCATION);
        this.dbPath = toolsStoragePath.resolve(Configuration.VERSION.toString()).resolve(Configuration.INDEX_FILENAME);
        // The saved file is read here, so the first use of a workspace pays for the load.
        this.db = new ApexDb(dbPath);
    }

    /**
     * Each query builds its own list or value inside the lock, so the result no longer views the
     * maps once the lock is released.
     */
    private <T> T read(Supplier<T> query) {
        try (IReader ignored = db.acquireReadLock()) {
            return query.get();
        }
    }

    /**
     * Takes no lock itself, so it is used only inside read().
     */
    private Stream<ApexResourceFile> files() {
        return db.store().files.values().stream();
    }

    private static <V> List<V> withPrefix(TreeMap<String, ? extends V> map, String prefix) {
        return new ArrayList<>(map.subMap(prefix, prefix + Character.MAX_VALUE).values());
    }

    /**
     * Files are keyed by the URI that {@code Path.toUri()} gives, however the editor spelled it.
     */
    private static String key(String uri) {
        return VSCode.standardizeUri(URI.create(uri)).toString();
    }

    @Override
    public IApexResourceFile getResourceFile(String path) {
        // Null when no file of that URI has been inserted.
        return read(() -> db.store().files.get(key(path)));
    }

    @Override
    public IApexResourceFile findResourceFile(String fileName) {
        return getResourceFile(fileName);
    }

    @Override
    public List<IApexResourceFile> fuzzyFindResourceFiles(String query) {
        // The query is standardized like a key, so it must parse as a URI; URI.create throws
        // IllegalArgumentException otherwise.
        return read(() -> withPrefix(db.store().files, key(query)));
    }

    /**
     * True when the built-in types and the standard library have been stored.
     */
    @Override
    public boolean checkIfDbSetup() {
        // Standard library files are recognized by a folder named
        // Configuration.STANDARD_APEX_LIBRARY anywhere in their URI. The nested built-in check
        // takes the read lock again, which the reentrant lock allows.
        return read(() -> checkIfSystemBuiltInTypesExist() && db.store().files.keySet().stream()
                .anyMatch(name -> name.contains("/" + Configuration.STANDARD_APEX_LIBRARY + "/")));
    }

    @Override
    public boolean checkIfSystemBuiltInTypesExist() {
        return getResourceFile(ApexPreludeManagedService.APEX_BUILT_IN_TYPES_URI) != null;
    }

    /**
     * The name is the whole Apex name, e.g. {@code System.Database}; the namespace is kept for
     * {@link #findTypeIdsByNamespace}. The sObject name is not used.
     */
    @Override
    public IApexTypeId getOrCreateApexTypeId(Namespace namespace, String name, String sobjectName) {
        // Takes no lock because Store.typeId may add an entry; insertTypeInfo holds the write lock
        // for its whole body.
        return db.store().typeId(namespace.getGlobal(), name);
    }

    @Override
    public IApexTypeId findExactTypeId(String fullTypeName) {
        return read(() -> db.store().typeIds.get(Store.key(fullTypeName)));
    }

    @Override
    public IApexTypeId fuzzyFindTypeId(String query) {
        // The first match in key order, or null when none matches.
        return fuzzyFindTypeIds(query).stream().findFirst().orElse(null);
    }

    /**
     * The indexed types whose Apex name starts with the query, ignoring case.
     */
    @Override
    public List<IApexTypeId> fuzzyFindTypeIds(String query) {
        return read(() -> withPrefix(db.store().typeIds, Store.key(query)).stream()
                .filter(id -> id.getType() != null)
                .collect(Collectors.toList()));
    }

    /**
     * The indexed types whose Apex name's first segment, or whose namespace, is the query,
     * ignoring case.
     */
    @Override
    public List<IApexTypeId> findTypeIdsByNamespace(String query) {
        // Scans every type id instead of a range. Example: the query "System" matches the
        // namespace "system" or the name "System.Database", but not "SystemX.A", because
        // regionMatches compares query.length()+1 characters, so the dot must follow.
        return read(() -> db.store().typeIds.values().stream()
                .filter(id -> id.getType() != null)
                .filter(id -> query.equalsIgnoreCase(id.getNamespace())
                        || id.getApexName().regionMatches(true, 0, query + ".", 0, query.length() + 1))
                .collect(Collectors.toList()));
    }

    @Override
    public List<String> getFilesWithErrors() {
        // A file's error flag is set by insertTypeInfo whenever its unit had compile errors.
        return read(() -> files().filter(ApexResourceFile::isError)
                .map(ApexResourceFile::getFilename)
                .collect(Collectors.toList()));
    }

    @Override
    public List<IApexReference> findReferencesBySymbolName(String symbolName) {
        // Scans every reference of every file; the symbol names are matched ignoring case.
        return read(() -> files().flatMap(file -> file.references().stream())
                .filter(reference -> reference.symbolName().equalsIgnoreCase(symbolName))
                .collect(Collectors.toList()));
    }

    @Override
    public List<IApexMethod> getTestMethods() {
        // Covers the methods of every stored type, including inner types, since insertTypeInfo
        // stores those as well.
        return read(() -> files().flatMap(file -> file.types().stream())
                .flatMap(type -> type.methods.stream())
                .filter(ApexMethod::isTest)
                .collect(Collectors.toList()));
    }

    @Override
    public IDb getDb() {
        return db;
    }

    @Override
    public void clearCache() {
        // ApexDb.clear takes the write lock, so the emptied index is also saved.
        db.clear();
    }

    @Override
    public List<ReferenceInfo> insertCodeUnit(CodeUnit codeUnit) {
        // The unit's references are not stored here; they are returned as ReferenceInfo, each with
        // the referenced type's Apex name and its location.
        insertTypeInfo(codeUnit, codeUnit.getType());
        return codeUnit.getReferences().stream()
                .map(reference -> new ReferenceInfo(reference.type().getApexName(), reference.loc()))
                .collect(Collectors.toList());
    }

    /**
     * Stores the unit's file (replacing one of the same name) with the given type and every inner
     * type of the unit, after it.
     */
    @Override
    public IApexResourceFile insertTypeInfo(CodeUnit codeUnit, TypeInfo typeInfo) {
        // Held for the whole build of the file, and its release schedules the save.
        db.acquireWriteLock();
        try {
            IApexResourceFile file = db.createApexResourceFile();
            file.setFilename(codeUnit.getSourceFile().getKnownName());
            file.setTimeLastScanned(System.currentTimeMillis());
            // Any compile error flags the file for getFilesWithErrors.
            file.setError(!codeUnit.getErrors().isEmpty());
            TypeInfoConverter converter = new TypeInfoConverter(file);
            // A unit without a top-level type still gets its file, along with any inner types.
            if (typeInfo != null) {
                converter.addType(typeInfo);
            }
            innerTypes(codeUnit).forEach(converter::addType);
            return file;
        } finally {
            db.releaseWriteLock();
        }
    }

    /**
     * The unit's inner classes, interfaces and enums; none when the unit did not parse.
     */
    public static List<TypeInfo> innerTypes(CodeUnit codeUnit) {
        List<TypeInfo> types = new ArrayList<>();
        // A unit that did not parse has no node, so the list stays empty.
        if (codeUnit.getNode() != null) {
            codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
                @Override
                public boolean visit(UserClass node, NoopScope scope) {
                    return addInner(node.getDefiningType());
                }

                @Override
                public boolean visit(UserInterface node, NoopScope scope) {
                    return addInner(node.getDefiningType());
                }

                @Override
                public boolean visit(UserEnum node, NoopScope scope) {
                    return addInner(node.getDefiningType());
                }

                // Returning true keeps the traversal descending, so types nested at any depth are
                // found; the top-level type is skipped because its enclosing type is null.
                private boolean addInner(TypeInfo type) {
                    if (type.getEnclosingType() != null) {
                        types.add(type);
                    }
                    return true;
                }
            }, NoopScope.get());
        }
        return types;
    }

    @Override
    public Path getToolsStoragePath() {
        return toolsStoragePath;
    }

    /**
     * The DB file, as a path.
     */
    @Override
    public Path getApexDBPath() {
        return dbPath;
    }

    @Override
    public File getDBFile() {
        return dbPath.toFile();
    }

    /**
     * True when no readable DB file existed at start.
     */
    @Override
    public boolean isNewDb() {
        // A missing or unreadable file both count as new.
        return !db.isLoaded();
    }
}
