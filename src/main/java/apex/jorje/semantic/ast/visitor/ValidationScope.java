package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.exception.Errors;

/**
 * The scope of the validation pass: where a code unit's errors go.
 */
public class ValidationScope implements Scope {
    /**
     * The unit's own Errors. Each unit validates with a new scope.
     */
    private final Errors errors;

    public ValidationScope(Errors errors) {
        this.errors = errors;
    }

    public Errors getErrors() {
        return errors;
    }
}
