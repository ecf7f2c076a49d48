package apex.jorje.lsp.api.apexoas;

import java.util.List;

/**
 * The parameter of {@code apexoas/isEligible}: one request per class file.
 */
public class ApexOASEligiblePayload {
    /**
     * Null when the JSON carries no payload member.
     */
    public List<ApexClassOASEligibleRequest> payload;

    public List<ApexClassOASEligibleRequest> getPayload() {
        return payload;
    }
}
