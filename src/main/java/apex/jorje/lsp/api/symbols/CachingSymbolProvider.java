package apex.jorje.lsp.api.symbols;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.db.ApexIndex;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.resolver.SymbolProvider;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider.CodeUnitDetails;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Resolves the type names that a compile does not know itself: built-in types first, then the
 * types of the files compiled during the indexer's start-up, then the types in the index. Names
 * are matched ignoring case, as an inner type of the referencing type's top-level type, with the
 * referencing type's namespace, as written, and in the System namespace, in that order.
 */
@Singleton
public class CachingSymbolProvider implements SymbolProvider {
    /**
     * A provider, so the index is looked up on each miss rather than fixed at construction.
     */
    private final Provider<IApexIndex> apexIndexProvider;
    /**
     * Filled only during indexer start-up and emptied by clearIndexerStartupCache. It is checked
     * before the index, so the batch's newly compiled types win over stored ones.
     */
    private final Map<String, TypeInfo> startupCache = new ConcurrentHashMap<>();
    /**
     * Keys are lower-case names. Only types actually found are stored, so misses hit the index
     * again next time.
     */
    private final Map<String, TypeInfo> indexCache = new ConcurrentHashMap<>();

    @Inject
    public CachingSymbolProvider(Provider<IApexIndex> apexIndexProvider) {
        this.apexIndexProvider = apexIndexProvider;
    }

    @Override
    public TypeInfo find(TypeInfo referencingType, String name) {
        // Built-in types are looked up with the name as given, before any lower-casing.
        TypeInfo builtIn = TypeInfoCache.get(name);
        if (builtIn != null) {
            return builtIn;
        }
        // For a reference to Foo from Outer.Inner in namespace NS, the keys are outer.foo, ns.foo,
        // foo and system.foo.
        List<String> keys = candidates(referencingType, key(name));
        // All keys are tried in the start-up cache first, so a start-up hit on a later key beats
        // an index hit on an earlier one.
        for (String key : keys) {
            TypeInfo type = startupCache.get(key);
            if (type != null) {
                return type;
            }
        }
        for (String key : keys) {
            // Not computeIfAbsent: that would wait for the index lock while holding the map's.
            TypeInfo type = indexCache.get(key);
            type = type != null ? type : fromIndex(key);
            if (type != null) {
                // Two threads may both read the index for the same key; the later put replaces the
                // earlier type.
                indexCache.put(key, type);
                return type;
            }
        }
        return null;
    }

    private static List<String> candidates(TypeInfo referencingType, String name) {
        List<String> keys = new ArrayList<>();
        TypeInfo topLevel = referencingType;
        // Walks to the outermost type, since inner types are named under their top-level type.
        while (topLevel.getEnclosingType() != null) {
            topLevel = topLevel.getEnclosingType();
        }
        keys.add(key(topLevel.getApexName()) + "." + name);
        // With no namespace, this key is skipped and there are three candidates.
        if (!referencingType.getNamespace().isEmpty()) {
            keys.add(key(referencingType.getNamespace().getGlobal()) + "." + name);
        }
        keys.add(name);
        // Apex names in the System namespace resolve without their prefix, e.g. Comparable.
        keys.add("system." + name);
        return keys;
    }

    /**
     * A type of the index, with what the compiler needs to name it; sObject and standard library
     * types are trusted. Recorded as user-sourced, so that references to it are kept.
     */
    private TypeInfo fromIndex(String key) {
        IApexIndex index = apexIndexProvider.get();
        // The read lock is held while entities are read, as IDb requires. It is released on every
        // return, null included.
        try (IReader ignored = index.getDb().acquireReadLock()) {
            IApexTypeId id = index.findExactTypeId(key);
            // An id with no type, for example a name whose file is not indexed or was deleted,
            // gives null.
            IApexType type = id == null ? null : id.getType();
            if (type == null) {
                return null;
            }
            // The standard library is recognised by its folder appearing as a whole path segment
            // of the file URI.
            boolean trusted = type.isSObject()
                    || type.getFile().getFilename().contains("/" + Configuration.STANDARD_APEX_LIBRARY + "/");
            return StandardTypeInfoImpl.builder()
                    .setApexName(type.getTypeId().getApexName())
                    .setNamespace(Namespaces.create(type.getTypeId().getNamespace()))
                    .setUnitType(TypeInfo.UnitType.valueOf(type.getUnitType().toUpperCase(Locale.ROOT)))
                    .setCodeUnitDetails(new CodeUnitDetails(true, trusted, trusted))
                    .build();
        }
    }

    /**
     * Keeps the unit's top-level and inner types until {@link #clearIndexerStartupCache}.
     */
    public void cacheForIndexerStartup(CodeUnit codeUnit) {
        // A unit without a type adds only its inner types.
        if (codeUnit.getType() != null) {
            startupCache.put(key(codeUnit.getType().getApexName()), codeUnit.getType());
        }
        // Inner types are keyed by their own Apex name, lower-cased, for example outer.inner.
        ApexIndex.innerTypes(codeUnit).forEach(type -> startupCache.put(key(type.getApexName()), type));
    }

    public void clearIndexerStartupCache() {
        startupCache.clear();
    }

    /**
     * Forgets the type of that lower-case Apex name, e.g. when its file is deleted or recompiled.
     */
    public void invalidate(String lowerName) {
        // The caller must pass the name already lower-cased, because keys are stored lower-case.
        startupCache.remove(lowerName);
        indexCache.remove(lowerName);
    }

    public void invalidateAll() {
        // The start-up cache is left as it is; only clearIndexerStartupCache empties it.
        indexCache.clear();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
