package apex.jorje.semantic.symbol.resolver;

import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Finds types that are neither built in nor part of the same compile, e.g. other files of a
 * project.
 */
public interface SymbolProvider {

    /**
     * The name as written (dotted, any case); null when unknown.
     */
    TypeInfo find(TypeInfo referencingType, String name);
}
