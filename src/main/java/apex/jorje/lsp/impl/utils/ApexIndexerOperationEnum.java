package apex.jorje.lsp.impl.utils;

/** What the indexer has to do for one file; the indexer sorts its work in this order. */
public enum ApexIndexerOperationEnum {
    /**
     * Declaration order is the sort order, so reordering the constants changes the order of
     * indexer work.
     */
    CREATE,
    UPDATE,
    DELETE,
    NO_CHANGE
}
