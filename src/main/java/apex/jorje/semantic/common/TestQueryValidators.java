package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.sfdc.QueryValidator;

/**
 * Query validators for tests.
 */
public final class TestQueryValidators {
    private TestQueryValidators() {
    }

    /**
     * Accepts every query.
     */
    public static class Noop implements QueryValidator {
        @Override
        public String validate(String query) {
            // Null is the result that accepts the query.
            return null;
        }
    }

    /**
     * Rejects every query, with {@link #message(String)} as the error.
     */
    public static class Error implements QueryValidator {
        /**
         * Public so a test can build the expected error text.
         */
        public static String message(String query) {
            return "Invalid query: " + query;
        }

        @Override
        public String validate(String query) {
            return message(query);
        }
    }
}
