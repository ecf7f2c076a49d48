/*
 * Decides, one type kind at a time, whether a type is tagged as referenced, answering false for
 * any kind without an override here. Standard types count when they carry the namespace-guard
 * modifier, come from user source, or are equivalent to the internal system label type. Generic
 * types count only when their basic type is an object type that is not file based. SObject and
 * flow interview types always count, and VfComponentTypeInfo counts only when it has an id.
 */
package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * Returns whether the type should be tagged as referenced.
 */
class ReferencedTypeVisitor extends TypeInfoVisitor.Default<Boolean> {

    /**
     * The visitor keeps no state, so this one instance is shared through get().
     */
    private static final ReferencedTypeVisitor INSTANCE = new ReferencedTypeVisitor();

    private ReferencedTypeVisitor() {
    }

    public static ReferencedTypeVisitor get() {
        return INSTANCE;
    }

    /**
     * This fallback covers every type kind not overridden below.
     */
    @Override
    protected Boolean _default(TypeInfo type) {
        return false;
    }

    @Override
    public Boolean visit(StandardTypeInfo type) {
        // The namespace-guard modifier decides the result on its own, before the source and label
        // checks.
        if (type.getModifiers().has(AnnotationTypeInfos.NAMESPACE_GUARD)) {
            return true;
        }
        return CodeUnitDetailsProvider.isUserSourced(type.getCodeUnitDetails())
                || TypeInfoEquivalence.isEquivalent(InternalTypeInfos.SYSTEM_LABEL, type);
    }

    @Override
    public Boolean visit(GenericTypeInfo type) {
        // The assertion is checked only when assertions are enabled; callers are expected to pass
        // the unreified generic form.
        assert !GenericTypeInfoUtil.isReifiedType(type) : "This should be the unreified type foo<t>";

        switch (type.getBasicType()) {
            case LIST:
            case SET:
            case MAP:
                // These are built in types, which do not have to be fetched as dependencies.
                return false;
            case APEX_OBJECT:
                // Only apex object types that are not file based count as referenced.
                return !type.getCodeUnitDetails().isFileBased();
            default:
                return false;
        }
    }

    @Override
    public Boolean visit(SObjectTypeInfo type) {
        return true;
    }

    @Override
    public Boolean visit(VfComponentTypeInfo type) {
        // A null id gives false.
        return type.getId() != null;
    }

    @Override
    public Boolean visit(FlowInterviewTypeInfo type) {
        return true;
    }
}
