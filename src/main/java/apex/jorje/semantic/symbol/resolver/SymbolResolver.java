package apex.jorje.semantic.symbol.resolver;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Resolves type names for one compile: built-in types first, then the types of the same compile
 * (the referencing type's inner and sibling types first), then the symbol provider. A name that
 * none knows stays a named, unresolved type.
 */
public class SymbolResolver {
    private static final String SYSTEM_PREFIX = "system.";

    private final SymbolProvider provider;
    private final Map<String, TypeInfo> compiled = new HashMap<>();

    public SymbolResolver(SymbolProvider provider) {
        this.provider = provider;
    }

    public void add(TypeInfo type) {
        // Keyed by the lower-cased full Apex name, so a later type whose name matches ignoring
        // case replaces the earlier one.
        compiled.put(type.getApexName().toLowerCase(), type);
    }

    /** The type of the dotted name alone, without its type arguments and array dimensions. */
    public TypeInfo find(TypeInfo referencingType, TypeRef ref) {
        String name = ref.names.stream().map(Identifier::getValue).collect(Collectors.joining("."));
        String lower = name.toLowerCase();
        // A leading System. is dropped only for the built-in lookup, so System.String finds
        // String; the later lookups use the full name.
        TypeInfo type = builtIn(lower.startsWith(SYSTEM_PREFIX) ? name.substring(SYSTEM_PREFIX.length()) : name);
        // Walks outwards from the referencing type: Foo named inside Outer.Inner tries
        // outer.inner.foo, then outer.foo.
        for (TypeInfo scope = referencingType; type == null && scope != null; scope = scope.getEnclosingType()) {
            type = compiled.get(scope.getApexName().toLowerCase() + "." + lower);
        }
        // referencingType must not be null here, since its namespace is read.
        if (type == null && !referencingType.getNamespace().isEmpty()) {
            type = compiled.get(referencingType.getNamespace().getGlobal().toLowerCase() + "." + lower);
        }
        if (type == null) {
            type = compiled.get(lower);
        }
        if (type == null) {
            type = provider.find(referencingType, name);
        }
        // Never null: an unknown name becomes an unresolved type compiled as java/lang/Object.
        return type != null ? type : StandardTypeInfoImpl.builder()
                .setApexName(name)
                .setBytecodeName("java/lang/Object")
                .setBasicType(TypeInfo.BasicType.UNRESOLVED)
                .setResolved(false)
                .build();
    }

    private static TypeInfo builtIn(String name) {
        TypeInfo type = TypeInfos.get(name);
        return type != null ? type : InternalTypeInfos.get(name);
    }
}
