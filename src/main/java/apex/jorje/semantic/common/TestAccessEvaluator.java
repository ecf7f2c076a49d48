package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;

/**
 * An access evaluator for tests: everything is accessible.
 */
public class TestAccessEvaluator implements AccessEvaluator {
}
