package apex.jorje.lsp.impl.apexoas;

/**
 * An OAS request that cannot be answered, e.g. for a file that the index or the document service
 * does not hold.
 */
public class OASServiceException extends RuntimeException {

    /**
     * Unchecked, so methods that throw it need not declare it. It carries a message only, with no
     * cause.
     */
    public OASServiceException(String message) {
        super(message);
    }
}
