package apex.jorje.semantic.symbol.type;

/**
 * Two types are the same when they are the same object or share an Apex name, ignoring case.
 */
public final class TypeInfoEquivalence {
    private TypeInfoEquivalence() {
    }

    public static boolean isEquivalent(TypeInfo a, TypeInfo b) {
        // By name only: List<Foo> and list<foo> match, but List<Foo> and List<T> do not.
        return a == b || a.getApexName().equalsIgnoreCase(b.getApexName());
    }
}
