package apex.jorje.lsp.api.visitors;

import apex.jorje.lsp.api.apexoas.ApexClassOASGatherContextResponse;
import apex.jorje.lsp.impl.visitors.ApexOASContextVisitor;

import java.net.URI;

/** Assisted-inject factory of the visitor that completes a gatherContext response. */
public interface ApexOASContextVisitorFactory {

    /**
     * Guice supplies the other constructor arguments. The visitor writes its results into the
     * given response, for the source at that URI.
     */
    ApexOASContextVisitor createOasContextVisitor(URI uri, ApexClassOASGatherContextResponse response);
}
