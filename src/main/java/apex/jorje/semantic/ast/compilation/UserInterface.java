/*
 * Builds the semantic node for an interface declared in source. The constructor turns the
 * declaration's type arguments into either a plain or a generic type info, then derives the
 * members, bridge methods, additional info and modifier nodes from the parsed body. traverse,
 * validate and emit each push this node onto a scope or type stack, walk the children in a fixed
 * order, and pop again in a finally block. Validation skips the children once the modifier or name
 * checks have marked this node invalid. Emission writes through the type context's class writer
 * and stores the resulting bytes and line data as this node's output.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.InterfaceDecl;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.context.TypeStack;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.bridge.BridgeMethodCreator;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.base.MoreObjects;

import java.util.List;

public class UserInterface extends Compilation {
    private final Identifier name;
    private final TypeInfo interfaceType;
    private final UserInterfaceMembers members;
    private final AstNode bridgeMethods;
    private final AdditionalInfo additionalInfo;
    private final ModifierNode modifiers;
    private final Location bodyLoc;

    public UserInterface(
            Errors errors, SourceFile source,
            AstNode definingNode,
            CompilationUnit.InterfaceDeclUnit compilationUnit) {
        InterfaceDecl body = compilationUnit.body;
        this.name = body.name;

        // The type arguments are converted before any type info exists, because whether the list
        // is empty decides which builder is used.
        List<TypeInfo> argumentTypeInfos = ArgumentTypeCalculator.get().toArgumentTypes(errors, this,
                compilationUnit.body.typeArguments);

        // Example: a declaration with one type parameter gives a one-element list and a
        // GenericTypeInfo builder, while a declaration with none gives an empty list and a
        // StandardTypeInfoImpl builder.
        AbstractTypeInfo.Builder<?, ?> builder =
                argumentTypeInfos.isEmpty() ? StandardTypeInfoImpl.builder() :
                        GenericTypeInfo.builder().setTypeArguments(argumentTypeInfos);
        this.interfaceType = builder
                .setViaSource(source, AstNodes.getDefiningType(definingNode), compilationUnit)
                .build();
        // The members need the built interfaceType, so they can only be created after the build
        // above.
        this.members = UserInterfaceMembers.create(this, interfaceType, compilationUnit.body);
        this.bridgeMethods = new BridgeMethodCreator(this);
        this.additionalInfo = AdditionalInfo.builder().setDefiningNode(this).build();
        // The modifier node wraps the modifiers carried by the built type info, not the raw
        // declaration.
        this.modifiers = new ModifierNode(this, interfaceType.getModifiers());
        this.bodyLoc = compilationUnit.body.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The node is pushed before the visit and popped in finally, so the scope stays balanced
        // even if a visitor throws.
        scope.push(this);
        try {
            // When visit returns false the children are skipped, but visitEnd still runs.
            if (visitor.visit(this, scope)) {
                modifiers.traverse(visitor, scope);
                for (Method m : members.getMethods()) {
                    m.traverse(visitor, scope);
                }
                bridgeMethods.traverse(visitor, scope);
                additionalInfo.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            Errors errors = scope.getErrors();

            // The top-level modifier check and the identifier check run before any child, because
            // the early return below depends on what they record.
            errors.addIfError(this,
                    CompilationUtil.validateHasTopLevelModifiers(this));

            errors.addIfError(this,
                    name.getLoc(),
                    IdentifierValidator.get()
                            .validate(interfaceType, name.getValue(), IdentifierValidator.Type.INTERFACE,
                                    TypeInfoUtil.isTopLevel(interfaceType), false));

            // If we can't figure out the basic interface type, don't bother continue.
            if (errors.isInvalid(this)) {
                return;
            }

            // Children are validated as methods, bridge methods, additional info and then
            // modifiers, whereas traverse visits modifiers first.
            for (Method m : members.getMethods()) {
                m.validate(symbols, scope);
            }
            bridgeMethods.validate(symbols, scope);
            additionalInfo.validate(symbols, scope);
            modifiers.validate(symbols, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        CompilationOutput.Builder output = CompilationOutput.builder(interfaceType);
        // This context owns the class writer that the annotation visitor and every child emit
        // into.
        TypeStack.TypeContext clazz = TypeStack.TypeContext.builder().setType(interfaceType).build();
        emitter.getTypeStack().push(clazz);
        try {
            // The annotation visitor points at the class writer only while the modifiers emit, so
            // their annotations land on the type itself; it is unset before additionalInfo writes
            // its own annotation.
            emitter.getAnnotationVisitor().set(clazz.getClassWriter());
            modifiers.emit(emitter);
            emitter.getAnnotationVisitor().unset();
            additionalInfo.emitAnnotation(emitter);

            for (Method m : members.getMethods()) {
                m.emit(emitter);
            }

            bridgeMethods.emit(emitter);

            additionalInfo.emit(emitter);

        } finally {
            // The bytes are gathered in finally, with the code unit's error list passed to the
            // helper for it to report into.
            byte[] bytes =
                    CompilationUtil.getBytesOrAddTooLargeError(clazz.getClassWriter(), this,
                            emitter.getCodeUnit().getErrors());
            // The type context is popped before the output is stored, matching the push above.
            emitter.getTypeStack().pop();
            setOutput(output.setBytes(bytes).setLines(clazz.getKnownCodeLocations()).build());
        }
    }

    @Override
    public TypeInfo getDefiningType() {
        return interfaceType;
    }

    /**
     * The reported location is the name identifier; the location of the whole body comes from
     * getBodyLoc.
     */
    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    public Location getBodyLoc() {
        return bodyLoc;
    }

    public ModifierNode getModifiers() {
        return modifiers;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("interfaceType", interfaceType)
                .add("members", members)
                .toString();
    }
}
