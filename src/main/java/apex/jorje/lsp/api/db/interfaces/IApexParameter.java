package apex.jorje.lsp.api.db.interfaces;

/**
 * A parameter of an indexed method.
 */
public interface IApexParameter {

    String getName();

    /**
     * A type id, which may name a type that is not indexed.
     */
    IApexTypeId getArgumentTypeId();
}
