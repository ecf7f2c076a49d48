package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import org.objectweb.asm.ClassTooLargeException;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodTooLargeException;

public final class CompilationUtil {
    public static final String TOP_LEVEL_VISIBILITY = "Top-level type must have public or global visibility";

    private CompilationUtil() {
    }

    /**
     * The node of a parsed unit, or of an inner type declaration wrapped in a unit; its parent and
     * interface names are kept for resolution.
     */
    public static Compilation create(Errors errors, SourceFile source, AstNode definingNode, CompilationUnit unit) {
        // A unit that matches none of the four kinds below is cast to AnonymousBlockUnit, so a new
        // unit kind would throw ClassCastException at the last line.
        if (unit instanceof CompilationUnit.ClassDeclUnit u) {
            UserClass node = new UserClass(errors, source, definingNode, u);
            // The parent and interfaces are only declared here and are resolved later. A class may
            // name both.
            node.declareHierarchy(u.body.superClass, u.body.interfaces);
            return node;
        } else if (unit instanceof CompilationUnit.InterfaceDeclUnit u) {
            UserInterface node = new UserInterface(errors, source, definingNode, u);
            // An interface has no parent class, so the interfaces it extends are declared as its
            // interfaces.
            node.declareHierarchy(null, u.body.superInterfaces);
            return node;
        } else if (unit instanceof CompilationUnit.EnumDeclUnit u) {
            return new UserEnum(source, definingNode, u);
        } else if (unit instanceof CompilationUnit.TriggerDeclUnit u) {
            return new UserTrigger(source, u);
        }
        return new AnonymousClass(source, (CompilationUnit.AnonymousBlockUnit) unit);
    }

    /**
     * A top-level class, interface or enum must be public or global: the error, or null.
     */
    public static String validateHasTopLevelModifiers(Compilation node) {
        TypeInfo type = node.getDefiningType();
        boolean hasVisibility = switch (type.getUnitType()) {
            // An inner type passes whatever its visibility. Only a top-level class, interface or
            // enum needs public or global.
            case CLASS, INTERFACE, ENUM -> !TypeInfoUtil.isTopLevel(type)
                    || type.getModifiers().has("public") || type.getModifiers().has("global");
            // Triggers and anonymous blocks have no visibility rule.
            default -> true;
        };
        return hasVisibility ? null : TOP_LEVEL_VISIBILITY;
    }

    /**
     * Ends the class file and returns its bytes; null, with an error on the node, when ASM finds
     * the class or a method too large.
     */
    public static byte[] getBytesOrAddTooLargeError(ClassWriter writer, AstNode node, Errors errors) {
        // The class is closed before its bytes are taken. ASM checks the size limits inside
        // toByteArray, so the catch covers only that call.
        writer.visitEnd();
        try {
            return writer.toByteArray();
        } catch (ClassTooLargeException | MethodTooLargeException e) {
            // The error is recorded against the node, and null tells the caller that there is no
            // class file.
            errors.addIfError(node, e.getMessage());
            return null;
        }
    }

    /**
     * The checks that every type node makes first: the top-level visibility rule and the name.
     * True when the node is still valid, so that its members are worth validating.
     */
    static boolean validateType(Compilation node, Identifier name, IdentifierValidator.Type kind, Errors errors) {
        TypeInfo type = node.getDefiningType();
        // Both checks always run, so a bad visibility and a bad name are both reported.
        errors.addIfError(node, validateHasTopLevelModifiers(node));
        errors.addIfError(node, name.getLoc(), IdentifierValidator.get().validate(type, name.getValue(), kind,
                TypeInfoUtil.isTopLevel(type), type.getCodeUnitDetails().isTrusted()));
        // This is true only when no error at all is recorded against the node, not just the two
        // added above.
        return !errors.isInvalid(node);
    }
}
