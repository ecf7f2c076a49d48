/*
 * Interns annotation types by lower-cased name in a concurrent map, creating each on first request
 * with a bytecode name under apex/annotation/.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.TypeInfo.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo.UnitType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Annotation types, one per name ignoring case; the first spelling seen is kept.
 */
public final class AnnotationTypeInfos {
    private static final Map<String, TypeInfo> BY_NAME = new ConcurrentHashMap<>();

    /**
     * Must stay below BY_NAME: static fields initialise in order, and get needs the map to exist.
     */
    public static final TypeInfo NAMESPACE_GUARD = get("NamespaceGuard");

    private AnnotationTypeInfos() {
    }

    public static TypeInfo get(String name) {
        // E.g. get("namespaceguard") returns NAMESPACE_GUARD.
        return BY_NAME.computeIfAbsent(name.toLowerCase(), key -> StandardTypeInfoImpl.builder()
                .setApexName(name)
                .setBytecodeName("apex/annotation/" + name)
                .setUnitType(UnitType.ANNOTATION)
                .setBasicType(BasicType.ANNOTATION)
                .build());
    }
}
