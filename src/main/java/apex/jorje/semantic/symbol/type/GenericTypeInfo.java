package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A type with type arguments. The unreified form (List&lt;T&gt;) has no unreified type of its
 * own; a reified one (List&lt;Foo&gt;) points at its unreified form.
 */
public class GenericTypeInfo extends AbstractTypeInfo {
    /**
     * Null for the unreified form; isReifiedType tests exactly this.
     */
    private final GenericTypeInfo unreifiedType;

    /**
     * Private, so instances come only from Builder.build.
     */
    private GenericTypeInfo(Builder builder) {
        super(builder);
        this.unreifiedType = builder.unreifiedType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public GenericTypeInfo getUnreifiedType() {
        return unreifiedType;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static final class Builder extends AbstractTypeInfo.Builder<Builder, GenericTypeInfo> {
        private GenericTypeInfo unreifiedType;

        /**
         * Leave unset when building an unreified form.
         */
        public Builder setUnreifiedType(GenericTypeInfo unreifiedType) {
            this.unreifiedType = unreifiedType;
            return this;
        }

        @Override
        public GenericTypeInfo build() {
            return new GenericTypeInfo(this);
        }
    }
}
