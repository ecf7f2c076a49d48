package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resolves the type names of one code unit and keeps the referenced ones: each name (type
 * arguments and array element types included) is a candidate, unreified, and is kept where
 * {@link ReferencedTypeVisitor} says yes. A name met twice at one location is kept once.
 */
public class ReferencedTypeCollector {
    private final SymbolResolver symbols;
    /**
     * A LinkedHashSet keeps first-seen order and drops records equal in both type and location.
     */
    private final Set<ReferencedType> references = new LinkedHashSet<>();

    public ReferencedTypeCollector(SymbolResolver symbols) {
        this.symbols = symbols;
    }

    /**
     * The type that the name stands for: type arguments resolve too, and each array dimension
     * wraps the type in a List.
     */
    public TypeInfo resolve(TypeInfo referencingType, TypeRef ref) {
        TypeInfo type = symbols.find(referencingType, ref);
        // Unreified before recording, so List<Foo> records the generic List, and Foo is recorded
        // separately through its own argument.
        TypeInfo candidate = GenericTypeInfoUtil.unreify(type);
        if (candidate.accept(ReferencedTypeVisitor.get())) {
            // Each nested name records its own location.
            references.add(new ReferencedType(candidate, ref.loc));
        }
        // Depth-first: an outer name is recorded before its arguments.
        List<TypeInfo> arguments = ref.typeArguments.stream()
                .map(argument -> resolve(referencingType, argument))
                .collect(Collectors.toList());
        // Arguments are applied only to a generic type. Otherwise the plain type is returned,
        // though the arguments were still recorded.
        if (type instanceof GenericTypeInfo && !arguments.isEmpty()) {
            type = GenericTypeInfoUtil.reify((GenericTypeInfo) type, arguments);
        }
        // Wrapping comes after the arguments are applied. Foo[][] becomes List<List<Foo>>, and
        // Map<K,V>[] becomes List<Map<K,V>>.
        for (int i = 0; i < ref.arrayDimensions; i++) {
            type = GenericTypeInfoUtil.reify((GenericTypeInfo) TypeInfos.LIST, List.of(type));
        }
        return type;
    }

    public List<ReferencedType> getReferencedTypes() {
        // A copy, so later resolve calls do not change a list already returned.
        return List.copyOf(references);
    }
}
