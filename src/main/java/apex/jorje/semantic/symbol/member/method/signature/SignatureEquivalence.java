package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

/**
 * Signatures match on the name, ignoring case, and on equivalent parameter types in order.
 */
public final class SignatureEquivalence {
    private SignatureEquivalence() {
    }

    public static boolean isEquivalent(Signature a, Signature b) {
        // The size check comes first so the loop's index stays in range for both lists;
        // foo(Integer, String) and FOO(String, Integer) still differ.
        if (!a.name().equalsIgnoreCase(b.name()) || a.parameterTypes().size() != b.parameterTypes().size()) {
            return false;
        }
        for (int i = 0; i < a.parameterTypes().size(); i++) {
            if (!TypeInfoEquivalence.isEquivalent(a.parameterTypes().get(i), b.parameterTypes().get(i))) {
                return false;
            }
        }
        return true;
    }
}
