package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a declared type's own type parameters (the T of Foo&lt;T&gt;) into types.
 */
public final class ArgumentTypeCalculator {
    /**
     * The instance holds no state, so one is shared.
     */
    private static final ArgumentTypeCalculator INSTANCE = new ArgumentTypeCalculator();

    private ArgumentTypeCalculator() {
    }

    public static ArgumentTypeCalculator get() {
        return INSTANCE;
    }

    /**
     * Each parameter must be a plain name and stands for an unresolved type of that name; any
     * other is an error on the node and is left out.
     */
    public List<TypeInfo> toArgumentTypes(Errors errors, AstNode node, List<TypeRef> typeArguments) {
        List<TypeInfo> types = new ArrayList<>();
        for (TypeRef argument : typeArguments) {
            // T is accepted. List<T>, a.T and T[] are rejected.
            if (argument.names.size() == 1 && argument.typeArguments.isEmpty() && argument.arrayDimensions == 0) {
                // It is marked unresolved because it names a parameter, not a declared type.
                types.add(StandardTypeInfoImpl.builder().setApexName(argument.toString()).setResolved(false).build());
            } else {
                // Rejected parameters are left out, so the result can be shorter than the input
                // and positions need not line up.
                errors.addIfError(node, argument.loc, "Invalid type parameter: " + argument);
            }
        }
        return types;
    }
}
