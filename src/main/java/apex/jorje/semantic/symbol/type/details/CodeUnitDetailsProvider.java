package apex.jorje.semantic.symbol.type.details;

/**
 * Anything that knows where its code unit came from.
 */
public interface CodeUnitDetailsProvider {

    /**
     * Where a type was declared: in a source file (user or trusted) or built into the compiler.
     */
    record CodeUnitDetails(boolean isUserSourced, boolean isFileBased, boolean isTrusted) {
        /**
         * Built-in types come from no file and no user, yet count as trusted.
         */
        public static final CodeUnitDetails BUILT_IN = new CodeUnitDetails(false, false, true);
    }

    CodeUnitDetails getCodeUnitDetails();

    static boolean isUserSourced(CodeUnitDetails details) {
        return details.isUserSourced();
    }
}
