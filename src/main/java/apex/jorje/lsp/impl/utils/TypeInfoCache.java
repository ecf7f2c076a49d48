package apex.jorje.lsp.impl.utils;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The built-in types that the prelude registers, by Apex name ignoring case.
 */
public final class TypeInfoCache {
    /**
     * Keys are lower-cased in the root locale, so lookups ignore case the same way whatever the
     * default locale is.
     */
    private static final Map<String, TypeInfo> BUILT_IN_TYPES = new ConcurrentHashMap<>();

    private TypeInfoCache() {
    }

    public static void addBuiltInTypeInfo(TypeInfo type) {
        // Registering a second type whose name differs only in case replaces the first.
        BUILT_IN_TYPES.put(type.getApexName().toLowerCase(Locale.ROOT), type);
    }

    /**
     * The built-in type of that name, or null.
     */
    public static TypeInfo get(String name) {
        // The name must not be null.
        return BUILT_IN_TYPES.get(name.toLowerCase(Locale.ROOT));
    }
}
