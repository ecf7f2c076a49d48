package apex.jorje.lsp.api.apexoas;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/**
 * The Apex OAS requests: {@code apexoas/isEligible} and {@code apexoas/gatherContext}.
 */
@JsonSegment("apexoas")
public interface OASService {

    /**
     * Which classes of the payload, and which of their methods and properties, are eligible for
     * OAS generation.
     */
    @JsonRequest
    CompletableFuture<List<ApexClassOASEligibleResponse>> isEligible(ApexOASEligiblePayload payload);

    /**
     * The context of the class in the file with the given URI; fails when the index does not hold it.
     */
    @JsonRequest
    CompletableFuture<ApexClassOASGatherContextResponse> gatherContext(String fileUri);
}
