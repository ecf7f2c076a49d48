/*
 * A flow interview type that holds only the shared type data; accept sends it to the visitor's
 * overload for this class.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A flow interview type.
 */
public class FlowInterviewTypeInfo extends AbstractTypeInfo {

    protected FlowInterviewTypeInfo(Builder<?, ?> builder) {
        super(builder);
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
