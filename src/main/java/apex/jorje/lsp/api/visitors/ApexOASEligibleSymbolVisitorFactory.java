package apex.jorje.lsp.api.visitors;

import apex.jorje.lsp.api.apexoas.ApexClassOASEligibleResponse;
import apex.jorje.lsp.impl.visitors.ApexOASEligibleSymbolVisitor;

import java.net.URI;

/** Assisted-inject factory of the visitor that completes an isEligible response from the source. */
public interface ApexOASEligibleSymbolVisitorFactory {

    /**
     * Guice supplies the other constructor arguments. The visitor records in the given response
     * whether that source is eligible.
     */
    ApexOASEligibleSymbolVisitor createOasEligibilityVisitor(URI uri, ApexClassOASEligibleResponse response);
}
