package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.context.TypeStack;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.reference.ReferencedTypeCollector;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A type node: a class, interface, enum, trigger or anonymous block. It holds the class file that
 * emitting it wrote, and the parent and interface names that its declaration gave, until they
 * resolve.
 */
public abstract class Compilation extends AstNode {
    private CompilationOutput output;
    private TypeRef superClass;
    /**
     * Empty by default, so types that declare no interfaces end up with an empty interface list.
     */
    private List<TypeRef> interfaces = List.of();

    public CompilationOutput getOutput() {
        return output;
    }

    public void setOutput(CompilationOutput output) {
        this.output = output;
    }

    /**
     * Set by CompilationUtil.create, for the types whose declaration names a parent or interfaces.
     */
    void declareHierarchy(TypeRef superClass, List<TypeRef> interfaces) {
        // These are kept unresolved, because the named types may not be known until the whole
        // compile is.
        this.superClass = superClass;
        this.interfaces = interfaces;
    }

    /**
     * Sets the type's parent and interfaces, once every type of the compile is known.
     */
    public void resolveHierarchy(ReferencedTypeCollector references) {
        // The defining type must be an AbstractTypeInfo.
        AbstractTypeInfo type = (AbstractTypeInfo) getDefiningType();
        // Without a declared parent, the type's parent is left as it was.
        if (superClass != null) {
            type.setParentType(references.resolve(type, superClass));
        }
        // The interfaces are always replaced, in declared order.
        type.setInterfaces(interfaces.stream()
                .map(name -> references.resolve(type, name))
                .collect(Collectors.toList()));
    }

    /**
     * Writes this type's class file: the modifiers' annotations on the class, then each member,
     * and sets the output even when a member fails.
     */
    protected void emitType(Emitter emitter, ModifierNode modifiers, List<? extends AstNode> members) {
        TypeInfo type = getDefiningType();
        TypeStack.TypeContext clazz = TypeStack.TypeContext.builder().setType(type).build();
        // The pushed context supplies the class writer that modifiers and members write into.
        emitter.getTypeStack().push(clazz);
        try {
            if (modifiers != null) {
                // The annotation visitor points at the class writer only while the modifiers emit,
                // so their annotations land on the class and not on a member.
                emitter.getAnnotationVisitor().set(clazz.getClassWriter());
                modifiers.emit(emitter);
                emitter.getAnnotationVisitor().unset();
            }
            for (AstNode member : members) {
                member.emit(emitter);
            }
        } finally {
            // Reading the bytes in finally means the output is set even when a member throws. An
            // oversized class file adds an error to the code unit.
            byte[] bytes = CompilationUtil.getBytesOrAddTooLargeError(clazz.getClassWriter(), this,
                    emitter.getCodeUnit().getErrors());
            // This pops before the output is built, leaving the stack as the caller had it.
            emitter.getTypeStack().pop();
            setOutput(CompilationOutput.builder(type).setBytes(bytes).setLines(clazz.getKnownCodeLocations()).build());
        }
    }
}
