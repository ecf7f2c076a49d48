/*
 * Keeps only the trigger's name, with no members or body location.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

/**
 * A trigger declaration.
 */
public final class TriggerDecl {
    public final Identifier name;

    public TriggerDecl(Identifier name) {
        this.name = name;
    }
}
