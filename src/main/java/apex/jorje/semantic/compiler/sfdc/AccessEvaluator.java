package apex.jorje.semantic.compiler.sfdc;

/**
 * What the org lets the compiled code see. The compiler asks nothing of it yet: every member is
 * accessible.
 */
public interface AccessEvaluator {
}
