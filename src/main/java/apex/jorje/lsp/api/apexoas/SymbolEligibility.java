package apex.jorje.lsp.api.apexoas;

import org.eclipse.lsp4j.DocumentSymbol;

/**
 * The verdicts for one method or property, with its symbol (name, kind and, once the source is
 * visited, its ranges).
 */
public class SymbolEligibility {
    public boolean isApexOasEligible;
    public boolean isEligible;
    /**
     * Its ranges are only filled in once the source has been visited.
     */
    public DocumentSymbol docSymbol;

    public SymbolEligibility(boolean isApexOasEligible, boolean isEligible, DocumentSymbol docSymbol) {
        this.isApexOasEligible = isApexOasEligible;
        this.isEligible = isEligible;
        this.docSymbol = docSymbol;
    }
}
