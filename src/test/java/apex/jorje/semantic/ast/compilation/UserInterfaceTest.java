/*
 * Compiles a small annotated interface and checks three stages for it: visitor traversal of the
 * node, name and visibility validation, and emitted bytecode. The shared SHAPE source is compiled
 * to the stage each test needs. record runs a visitor that logs each callback, so the order of
 * visits can be compared as a list of strings.
 */
package apex.jorje.semantic.ast.compilation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.common.FullCompileTester;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.tools.bytecodeVerifier.AsmBytecodeVerifier;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

class UserInterfaceTest {
    /**
     * Top-level, public, annotated, and with two methods, one of them taking an argument, so
     * modifiers, annotations and signatures all show up in the output.
     */
    private static final String SHAPE = "@Deprecated public interface Shape { Integer area(); String name(Integer x); }";

    @Test
    void traverseVisitsModifiersAndMethodsAndAlwaysEnds() {
        UserInterface shape = (UserInterface) unit(CompilerStage.VALIDATE).getNode();
        // With descend true the modifiers come before the methods; with descend false the children
        // are skipped, but visitEnd still fires.
        assertEquals(List.of("visit Shape", "modifiers public", "method area", "method name", "end Shape"),
                record(shape, true));
        assertEquals(List.of("visit Shape", "end Shape"), record(shape, false));
    }

    @Test
    void validateChecksTheNameAndTheTopLevelVisibility() {
        // Compiler columns are one-based and point at the name: "public interface " is 17
        // characters, so the name is at column 18.
        new FullCompileTester().addSources("public interface Bad__Shape { }")
                .assertFailures("line 1:18 Invalid interface name, it cannot contain two consecutive underscores: Bad__Shape");
        // An interface with no access modifier fails at top level; the expected message comes from
        // the shared constant.
        new FullCompileTester().addSources("interface Hidden { }").assertFailures(CompilationUtil.TOP_LEVEL_VISIBILITY);
    }

    @Test
    void emitWritesAnAbstractAnnotatedInterfaceThatVerifies() {
        // EMIT is needed because earlier stages produce no bytes; the verifier checks the class
        // before ASM reads it.
        byte[] bytes = unit(CompilerStage.EMIT).getOutput().getBytes();
        new AsmBytecodeVerifier().verify(bytes);
        ClassNode clazz = new ClassNode();
        new ClassReader(bytes).accept(clazz, 0);
        assertTrue((clazz.access & Opcodes.ACC_INTERFACE) != 0);
        // The Apex annotation is stored as an invisible, class-retention annotation under the
        // apex/annotation package.
        assertEquals("Lapex/annotation/Deprecated;", clazz.invisibleAnnotations.get(0).desc);
        assertEquals(List.of("area()Ljava/lang/Integer;", "name(Ljava/lang/Integer;)Ljava/lang/String;"),
                clazz.methods.stream().map(m -> m.name + m.desc).toList());
        // Every interface method must be abstract with an empty body, which isEmpty checks by
        // counting instructions.
        assertTrue(clazz.methods.stream().allMatch(m -> (m.access & Opcodes.ACC_ABSTRACT) != 0 && isEmpty(m)));
    }

    private static boolean isEmpty(MethodNode method) {
        return method.instructions.size() == 0;
    }

    private static CodeUnit unit(CompilerStage stage) {
        // Compiles only SHAPE, asserts there are no errors at the given stage, and returns its
        // single unit.
        return new FullCompileTester().addSources(SHAPE).compileAndAssertSuccess(stage).getCodeUnits().get(0);
    }

    private static List<String> record(UserInterface node, boolean descend) {
        List<String> events = new ArrayList<>();
        node.traverse(new AstVisitor<NoopScope>() {
            @Override
            public boolean visit(UserInterface node, NoopScope scope) {
                events.add("visit " + node.getDefiningType().getApexName());
                // The return value decides whether traversal descends into modifiers and methods.
                return descend;
            }

            @Override
            public void visitEnd(UserInterface node, NoopScope scope) {
                events.add("end " + node.getDefiningType().getApexName());
            }

            @Override
            public boolean visit(ModifierNode node, NoopScope scope) {
                // add always returns true for an ArrayList, so these visits also allow descent.
                return events.add("modifiers " + node.getModifiers());
            }

            @Override
            public boolean visit(Method node, NoopScope scope) {
                return events.add("method " + node.getMethodInfo().getName());
            }
        }, NoopScope.get());
        return events;
    }
}
