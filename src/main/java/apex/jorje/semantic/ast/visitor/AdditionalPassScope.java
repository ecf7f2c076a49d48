package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.exception.Errors;

/**
 * The scope of the additional pass that a compile's input may ask for; its visitor may add errors.
 */
public class AdditionalPassScope implements Scope {
    /**
     * The errors of the unit being traversed. CodeUnit makes a new scope for each unit.
     */
    private final Errors errors;

    public AdditionalPassScope(Errors errors) {
        this.errors = errors;
    }

    public Errors getErrors() {
        return errors;
    }
}
