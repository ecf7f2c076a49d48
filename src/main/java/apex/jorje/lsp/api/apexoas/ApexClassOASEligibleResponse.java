package apex.jorje.lsp.api.apexoas;

import java.util.ArrayList;
import java.util.List;

/**
 * The verdicts for one class file and its symbols. {@code symbols} stays empty until they are
 * collected, and for a test class.
 */
public class ApexClassOASEligibleResponse {
    public boolean isApexOasEligible;
    public boolean isEligible;
    public String resourceUri;
    /**
     * Starts empty and is never null, so callers may add to it without a check.
     */
    public List<SymbolEligibility> symbols = new ArrayList<>();
    /**
     * Null until setRequest is called.
     */
    public ApexClassOASEligibleRequest request;

    public ApexClassOASEligibleResponse(boolean isApexOasEligible, boolean isEligible, String resourceUri) {
        this.isApexOasEligible = isApexOasEligible;
        this.isEligible = isEligible;
        this.resourceUri = resourceUri;
    }

    public void setRequest(ApexClassOASEligibleRequest request) {
        this.request = request;
    }
}
