package apex.jorje.lsp.impl.references;

import apex.jorje.data.Location;

/**
 * A type named in a compiled file: the type's Apex name and where it is named.
 */
public record ReferenceInfo(String symbolName, Location location) {
}
