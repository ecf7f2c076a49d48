package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A type that a code unit refers to, with where it is named.
 */
public record ReferencedType(TypeInfo type, Location loc) {
}
