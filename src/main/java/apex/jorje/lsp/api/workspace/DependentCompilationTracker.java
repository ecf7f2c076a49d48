package apex.jorje.lsp.api.workspace;

import java.util.List;

/**
 * Knows which files depend on a file: those that name a type it declares.
 */
public interface DependentCompilationTracker {

    /**
     * The URIs of the files that name any type the given file declares, never the file itself,
     * for the caller to compile again (which replaces what they name).
     */
    List<String> removeForIndexing(String uri);
}
