package apex.jorje.lsp.impl.utils;

/**
 * Where a source file comes from. The indexer sorts by this order, so the trusted groups (the
 * standard library and the sObject faux classes) come before the user's classes.
 */
public enum SourceGroupEnum {
    /**
     * Declaration order is the indexer's sort order, so trusted groups must stay above
     * CUSTOM_APEX_OBJECT.
     */
    STANDARD_APEX_OBJECT(true),
    STANDARD_SOBJECT(true),
    CUSTOM_SOBJECT(true),
    CUSTOM_APEX_OBJECT(false),
    /** Any group; used where the group does not matter, e.g. for deletions. */
    ANY(false);

    private final boolean trusted;

    SourceGroupEnum(boolean trusted) {
        this.trusted = trusted;
    }

    /** Trusted sources are compiled as trusted and file-based, and registered as faux classes. */
    public static boolean isGroupTrusted(SourceGroupEnum group) {
        // ANY is untrusted, like CUSTOM_APEX_OBJECT.
        return group.trusted;
    }
}
