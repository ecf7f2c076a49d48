package apex.jorje.lsp.impl.completions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The namespaces of the standard Apex library: the folders of the {@code StandardApexLibrary}
 * resource.
 */
public final class Namespaces {
    /**
     * Kept in step with the resource's folder names, in their Apex case.
     */
    public static final Set<String> NAMESPACES = ImmutableSet.of("Schema", "System");

    private Namespaces() {
    }
}
