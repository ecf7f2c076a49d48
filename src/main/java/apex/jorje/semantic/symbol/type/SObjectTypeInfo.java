/*
 * An sObject type that adds nothing to the shared data. Its own builder exists so that build
 * yields this class, whose constructor is private, and accept dispatches to the matching visitor
 * overload.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * An sObject type; the built-in SObject is one.
 */
public class SObjectTypeInfo extends AbstractTypeInfo {

    private SObjectTypeInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static final class Builder extends AbstractTypeInfo.Builder<Builder, SObjectTypeInfo> {
        @Override
        public SObjectTypeInfo build() {
            return new SObjectTypeInfo(this);
        }
    }
}
