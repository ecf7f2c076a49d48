package apex.jorje.semantic.symbol.type;

/**
 * A plain, non-generic type: a class, interface, enum or trigger, or a built-in scalar.
 */
public interface StandardTypeInfo extends TypeInfo {
}
