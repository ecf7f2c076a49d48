package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.Configuration;

import java.util.function.Predicate;

/**
 * Tests on a path or URI string for the folders that the sfdx tools fill. Backslashes count as
 * slashes, so Windows paths match too.
 */
public final class Predicates {

    /**
     * The trailing slash keeps a folder that merely shares the prefix from matching.
     */
    private static final String TOOLS =
            Configuration.SFDX_STORAGE_LOCATION + "/" + Configuration.TOOLS_STORAGE_LOCATION + "/";
    private static final String SOBJECTS = TOOLS + Configuration.SOBJECTS_DIR + "/";

    /** Under {@code .sfdx/tools/sobjects/customObjects/}. */
    public static final Predicate<String> CUSTOM_SOBJECTS_PREDICATE =
            under(SOBJECTS + Configuration.CUSTOM_FAUX_CLASSES_DIR + "/");

    /** Under {@code .sfdx/tools/sobjects/standardObjects/}. */
    public static final Predicate<String> STANDARD_SOBJECTS_PREDICATE =
            under(SOBJECTS + Configuration.STANDARD_FAUX_CLASSES_DIR + "/");

    public static final Predicate<String> SOBJECTS_PREDICATE =
            CUSTOM_SOBJECTS_PREDICATE.or(STANDARD_SOBJECTS_PREDICATE);

    /** Under {@code .sfdx/tools/<VERSION>/StandardApexLibrary/}. */
    public static final Predicate<String> STANDARD_APEX_LIBRARY_PREDICATE =
            under(TOOLS + Configuration.VERSION + "/" + Configuration.STANDARD_APEX_LIBRARY + "/");

    private Predicates() {
    }

    /**
     * A containment test, not a prefix test, so absolute paths and URIs match wherever the folder
     * appears.
     */
    private static Predicate<String> under(String folder) {
        // For example, "C:\ws\.sfdx\tools\sobjects\customObjects\Foo.cls" becomes
        // ".../customObjects/Foo.cls" and matches. The folder itself without a trailing slash does
        // not.
        return path -> path.replace('\\', '/').contains(folder);
    }
}
