package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A type as named in the source: its dotted name, the type arguments of its last part and its
 * array dimensions.
 */
public final class TypeRef {
    public final List<Identifier> names;
    public final List<TypeRef> typeArguments;
    public final int arrayDimensions;
    public final Location loc;

    public TypeRef(List<Identifier> names, List<TypeRef> typeArguments, int arrayDimensions, Location loc) {
        this.names = List.copyOf(names);
        this.typeArguments = List.copyOf(typeArguments);
        this.arrayDimensions = arrayDimensions;
        this.loc = loc;
    }

    /**
     * The source spelling without blanks, e.g. {@code Map<String,List<Foo>>}, {@code ns.Foo}, {@code Foo[]}.
     */
    @Override
    public String toString() {
        // For ns.Foo, names holds [ns, Foo], joined back with dots.
        String name = names.stream().map(Identifier::getValue).collect(Collectors.joining("."));
        // With no type arguments there are no angle brackets. Map with [String, List<Foo>] gives
        // Map<String,List<Foo>>.
        String arguments = typeArguments.isEmpty() ? ""
                : typeArguments.stream().map(TypeRef::toString).collect(Collectors.joining(",", "<", ">"));
        // Two dimensions give "[][]"; zero gives nothing. A negative count makes String.repeat
        // throw.
        return name + arguments + "[]".repeat(arrayDimensions);
    }
}
