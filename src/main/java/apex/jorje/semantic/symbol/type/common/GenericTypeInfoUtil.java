/*
 * Converts between unreified generic types and their reified forms, which keep a link back to the
 * unreified type.
 */
package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.stream.Collectors;

public final class GenericTypeInfoUtil {
    private GenericTypeInfoUtil() {
    }

    public static boolean isReifiedType(GenericTypeInfo type) {
        return type.getUnreifiedType() != null;
    }

    /**
     * List&lt;T&gt; with arguments [Foo] gives List&lt;Foo&gt;, which points back at List&lt;T&gt;.
     */
    public static GenericTypeInfo reify(GenericTypeInfo unreified, List<TypeInfo> arguments) {
        // E.g. reify(MAP, [Integer, String]) gives Map<Integer,String> with bytecode name
        // java/util/Map, and an empty list gives Map<>. The new type starts with no methods or
        // fields and keeps the arguments list as given.
        return GenericTypeInfo.builder()
                .setApexName(unreified.getApexName() + arguments.stream()
                        .map(TypeInfo::getApexName)
                        .collect(Collectors.joining(",", "<", ">")))
                .setBytecodeName(unreified.getBytecodeName())
                .setNamespace(unreified.getNamespace())
                .setUnitType(unreified.getUnitType())
                .setBasicType(unreified.getBasicType())
                .setModifiers(unreified.getModifiers())
                .setCodeUnitDetails(unreified.getCodeUnitDetails())
                .setTypeArguments(arguments)
                .setUnreifiedType(unreified)
                .build();
    }

    /**
     * A reified generic type gives its unreified form; any other type is returned as it is.
     */
    public static TypeInfo unreify(TypeInfo type) {
        // Unwraps only one level: it returns the unreifiedType reference without looking further.
        return type instanceof GenericTypeInfo && isReifiedType((GenericTypeInfo) type)
                ? ((GenericTypeInfo) type).getUnreifiedType() : type;
    }
}
