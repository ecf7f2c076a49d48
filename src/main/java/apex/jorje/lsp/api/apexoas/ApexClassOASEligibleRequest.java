package apex.jorje.lsp.api.apexoas;

import java.util.List;

import org.eclipse.lsp4j.Position;

/** One class file to check, with the filters that pick its symbols (see SymbolFilter). */
public class ApexClassOASEligibleRequest {
    /** A file URI; the index matches it as a prefix. */
    public String resourceUri;
    /**
     * The flags are boxed, so they stay null when the JSON omits them. The same goes for the
     * position and the name lists.
     */
    public Boolean includeAllMethods;
    public Boolean includeAllProperties;
    public Position position;
    public List<String> methodNames;
    public List<String> propertyNames;
}
