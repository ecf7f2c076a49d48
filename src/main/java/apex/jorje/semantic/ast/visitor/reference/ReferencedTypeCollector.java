package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves the type names of one code unit and keeps the referenced ones: each name (type
 * arguments and array element types included) is a candidate, unreified, and is kept where
 * {@link ReferencedTypeVisitor} says yes. A name met twice at one location is kept once.
 */
public class ReferencedTypeCollector {
    private final SymbolResolver symbols;
    private final Set<ReferencedType> references = new LinkedHashSet<>();

    public ReferencedTypeCollector(SymbolResolver symbols) {
        this.symbols = symbols;
    }

    /**
     * The type that the name stands for, as SymbolResolver.lookup gives it.
     */
    public TypeInfo resolve(TypeInfo referencingType, TypeRef ref) {
        collect(referencingType, ref);
        return symbols.lookup(referencingType, ref);
    }

    public List<ReferencedType> getReferencedTypes() {
        return List.copyOf(references);
    }

    private void collect(TypeInfo referencingType, TypeRef ref) {
        TypeInfo candidate = GenericTypeInfoUtil.unreify(symbols.find(referencingType, ref));
        if (candidate.accept(ReferencedTypeVisitor.get())) {
            references.add(new ReferencedType(candidate, ref.loc));
        }
        ref.typeArguments.forEach(argument -> collect(referencingType, argument));
    }
}
