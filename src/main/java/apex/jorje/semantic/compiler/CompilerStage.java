package apex.jorje.semantic.compiler;

/**
 * The stages of a compile, in the order they run; a compile runs every stage up to the one asked
 * for.
 */
public enum CompilerStage {
    /** Parses each source and builds its nodes. A unit with syntax errors stops here. */
    PARSE,
    /** Resolves the declared types of every unit, then validates names, modifiers and queries. */
    VALIDATE,
    /** Runs the input's additional visitor, if any. */
    ADDITIONAL_VALIDATE,
    /** Writes the class files of the units without errors. */
    EMIT
}
