package apex.jorje.semantic.compiler.sfdc;

/**
 * Checks the SOQL or SOSL text of a literal (between its brackets, trimmed).
 */
@FunctionalInterface
public interface QueryValidator {
    /**
     * The error message, or null when the query is valid.
     */
    String validate(String query);
}
