/*
 * Declares a visit overload for each of five type kinds, each returning a T, so the caller's
 * overload choice decides how a kind is handled; the nested Default base sends all five to one
 * hook, and a subclass can override only the kinds it treats specially.
 */
package apex.jorje.semantic.symbol.type.visitor;

import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;

/**
 * Dispatches on the kind of a type.
 */
public interface TypeInfoVisitor<T> {
    T visit(StandardTypeInfo type);

    T visit(GenericTypeInfo type);

    T visit(SObjectTypeInfo type);

    T visit(VfComponentTypeInfo type);

    T visit(FlowInterviewTypeInfo type);

    /**
     * Every kind goes to _default unless overridden.
     */
    abstract class Default<T> implements TypeInfoVisitor<T> {
        /**
         * Receives every kind as its common TypeInfo supertype, so an implementation needing
         * kind-specific members must cast or override the matching visit instead.
         */
        protected abstract T _default(TypeInfo type);

        @Override
        public T visit(StandardTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(GenericTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(SObjectTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(VfComponentTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(FlowInterviewTypeInfo type) {
            return _default(type);
        }
    }
}
