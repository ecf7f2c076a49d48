package apex.jorje.semantic.common;

import apex.jorje.semantic.symbol.resolver.SymbolProvider;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A symbol provider for tests: it knows the types a test adds, by Apex name ignoring case.
 */
public class TestSymbolProvider implements SymbolProvider {
    private final Map<String, TypeInfo> types = new HashMap<>();

    public TestSymbolProvider add(TypeInfo type) {
        // Keyed in lower case, so a later type whose name differs only in case replaces the
        // earlier one.
        types.put(type.getApexName().toLowerCase(), type);
        return this;
    }

    @Override
    public TypeInfo find(TypeInfo referencingType, String name) {
        // An unknown name gives null.
        return types.get(name.toLowerCase());
    }
}
