/*
 * A plain type implementation that serves the built-in scalars, unresolved names and
 * type-parameter placeholders; instances come from its Builder, because the constructor is
 * private.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

public class StandardTypeInfoImpl extends AbstractTypeInfo implements StandardTypeInfo {

    private StandardTypeInfoImpl(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static final class Builder extends AbstractTypeInfo.Builder<Builder, StandardTypeInfoImpl> {
        @Override
        public StandardTypeInfoImpl build() {
            return new StandardTypeInfoImpl(this);
        }
    }
}
