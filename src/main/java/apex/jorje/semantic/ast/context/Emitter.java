/*
 * STAND-IN EMITTER. This class writes one class file per type with the type's declared members,
 * but it does not compile method bodies: Apex statements are not modelled, so a concrete method
 * only returns its type's default (null for an object, nothing for void), a constructor only
 * calls its parent's <init>, and a static initializer only returns. Interface methods are
 * abstract; annotations are written as runtime-invisible annotations.
 */
package apex.jorje.semantic.ast.context;

import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Writes the class files of one code unit with ASM. Members write into the class on top of the
 * type stack.
 */
public final class Emitter {
    private static final String OBJECT = "java/lang/Object";

    private final CodeUnit codeUnit;
    private final TypeStack typeStack = new TypeStack();
    private final AnnotationTarget annotationVisitor = new AnnotationTarget();

    public Emitter(CodeUnit codeUnit) {
        this.codeUnit = codeUnit;
    }

    public CodeUnit getCodeUnit() {
        return codeUnit;
    }

    public TypeStack getTypeStack() {
        return typeStack;
    }

    /**
     * Where modifier annotations go; set only while a type's own modifiers emit.
     */
    public AnnotationTarget getAnnotationVisitor() {
        return annotationVisitor;
    }

    /** Properties are written as fields too, and a field cannot be abstract. */
    public void emitField(FieldInfo field) {
        // Properties also arrive here. ACC_ABSTRACT is cleared because access() would set it for
        // an abstract keyword, and a field cannot carry it.
        FieldVisitor visitor = typeStack.peek().getClassWriter().visitField(
                access(field.getModifiers()) & ~Opcodes.ACC_ABSTRACT,
                field.getBytecodeName(), descriptor(field.getType()), null, null);
        // Each annotation is written by its type descriptor alone, with no element values.
        annotate(visitor::visitAnnotation, field.getModifiers());
        visitor.visitEnd();
    }

    /**
     * A method without a body, or any interface method, is abstract. See the top of this file for
     * what a body becomes. Every static block would be the same {@code <clinit>}: the first is kept.
     */
    public void emitMethod(MethodInfo method, boolean hasBody) {
        TypeStack.TypeContext context = typeStack.peek();
        TypeInfo owner = context.getType();
        // Only the first static initializer in the owner's methods is written, because each one
        // would be another <clinit>()V in the same class file. get() cannot fail once
        // Method.resolve has added this method to its owner.
        if (method.isStaticInitialization()
                && owner.getMethods().stream().filter(MethodInfo::isStaticInitialization).findFirst().get() != method) {
            return;
        }
        // Interface methods are always public and abstract, whatever their modifiers. A static
        // block gets only ACC_STATIC. Any other method is abstract exactly when it has no body.
        int access = owner.getUnitType() == TypeInfo.UnitType.INTERFACE ? Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT
                : method.isStaticInitialization() ? Opcodes.ACC_STATIC
                : access(method.getModifiers()) | (hasBody ? 0 : Opcodes.ACC_ABSTRACT);
        // For example, parameter types with bytecode names a/B and c/D and a void return give
        // (La/B;Lc/D;)V.
        String descriptor = method.getParameters().stream()
                .map(parameter -> descriptor(parameter.getType()))
                .collect(Collectors.joining("", "(", ")")) + descriptor(method.getReturnType());
        MethodVisitor visitor = context.getClassWriter().visitMethod(access, method.getName(), descriptor, null, null);
        annotate(visitor::visitAnnotation, method.getModifiers());
        // Abstract methods carry no Code attribute, so nothing is visited for them.
        if ((access & Opcodes.ACC_ABSTRACT) == 0) {
            visitor.visitCode();
            Label start = new Label();
            visitor.visitLabel(start);
            // The line of the declaration, not of the body, is written and recorded among the
            // type's known code locations.
            visitor.visitLineNumber(method.getLoc().getLine(), start);
            context.getKnownCodeLocations().add(method.getLoc().getLine());
            // This calls the parent's no-argument <init>. A parent that did not resolve becomes
            // java/lang/Object, the same parent startClass declares.
            if (method.isConstructor()) {
                visitor.visitVarInsn(Opcodes.ALOAD, 0);
                visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName(owner), MethodInfo.CONSTRUCTOR_NAME, "()V",
                        false);
            }
            // descriptor() only ever gives V or an object type, so returning null with ARETURN
            // matches any non-void return.
            if (method.getReturnType().getBasicType() == TypeInfo.BasicType.VOID) {
                visitor.visitInsn(Opcodes.RETURN);
            } else {
                visitor.visitInsn(Opcodes.ACONST_NULL);
                visitor.visitInsn(Opcodes.ARETURN);
            }
            // The zeros are ignored, because COMPUTE_FRAMES also makes the writer compute max
            // stack and locals.
            visitor.visitMaxs(0, 0);
        }
        visitor.visitEnd();
    }

    /**
     * A writer past the class header. Every class file is public and top-level (an inner type's
     * name is Outer$Inner); a parent or interface that did not resolve is left out.
     */
    static ClassWriter startClass(TypeInfo type) {
        boolean isInterface = type.getUnitType() == TypeInfo.UnitType.INTERFACE;
        // An interface needs ACC_INTERFACE and ACC_ABSTRACT and no ACC_SUPER. A class gets
        // ACC_SUPER, plus ACC_ABSTRACT when it is declared abstract.
        int access = Opcodes.ACC_PUBLIC | (isInterface ? Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT : Opcodes.ACC_SUPER)
                | (type.getModifiers().has("abstract") ? Opcodes.ACC_ABSTRACT : 0);
        // Class version 17 requires stack map frames, and COMPUTE_FRAMES has ASM build them.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, access, type.getBytecodeName(), null, superName(type), type.getInterfaces().stream()
                .filter(TypeInfo::isResolved)
                .map(TypeInfo::getBytecodeName)
                .toArray(String[]::new));
        return writer;
    }

    private static String superName(TypeInfo type) {
        TypeInfo parent = type.getParentType();
        return parent != null && parent.isResolved() ? parent.getBytecodeName() : OBJECT;
    }

    private static String descriptor(TypeInfo type) {
        // Every non-void type is written as an object reference. For example, bytecode name a/B
        // gives La/B;.
        return type.getBasicType() == TypeInfo.BasicType.VOID ? "V" : "L" + type.getBytecodeName() + ";";
    }

    private static int access(ModifierGroup modifiers) {
        int access = 0;
        // Keywords are OR-ed together. global and webservice both map to public, and any other
        // keyword adds nothing.
        for (String keyword : modifiers.getKeywords()) {
            access |= switch (keyword) {
                case "public", "global", "webservice" -> Opcodes.ACC_PUBLIC;
                case "protected" -> Opcodes.ACC_PROTECTED;
                case "private" -> Opcodes.ACC_PRIVATE;
                case "static" -> Opcodes.ACC_STATIC;
                case "final" -> Opcodes.ACC_FINAL;
                case "abstract" -> Opcodes.ACC_ABSTRACT;
                default -> 0;
            };
        }
        return access;
    }

    private static void annotate(BiFunction<String, Boolean, AnnotationVisitor> target, ModifierGroup modifiers) {
        for (Annotation annotation : modifiers.getAnnotations()) {
            // Passing false writes the annotation as runtime-invisible.
            target.apply(descriptor(annotation.getType()), false).visitEnd();
        }
    }

    /**
     * The class that a type's modifier annotations are written to while they emit.
     */
    public static final class AnnotationTarget {
        /**
         * This is null except between set and unset. emit must only be called in that window.
         */
        private ClassVisitor target;

        public void set(ClassVisitor target) {
            this.target = target;
        }

        public void unset() {
            this.target = null;
        }

        public void emit(ModifierGroup modifiers) {
            annotate(target::visitAnnotation, modifiers);
        }
    }
}
