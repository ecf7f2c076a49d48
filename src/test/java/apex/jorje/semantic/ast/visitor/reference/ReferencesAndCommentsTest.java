package apex.jorje.semantic.ast.visitor.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.parser.impl.HiddenTokens;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.common.FullCompileTester;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.parser.ParserEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.junit.jupiter.api.Test;

class ReferencesAndCommentsTest {

    @Test
    void keepsOnlyUserClassesWhereTheyAreNamed() {
        String bar = "public class Bar { Foo f; List<Foo> l; String s; Unknown u; }";
        List<CodeUnit> units = new FullCompileTester().addSources("public class Foo { }", bar)
                .compileAndAssertSuccess(CompilerStage.VALIDATE).getCodeUnits();
        List<ReferencedType> references = units.get(1).getReferences();
        assertEquals(List.of(bar.indexOf("Foo"), bar.lastIndexOf("Foo")),
                references.stream().map(r -> r.loc().getStartIndex()).toList());
        assertTrue(references.stream().allMatch(r -> r.type() == units.get(0).getType()));
    }

    @Test
    void findsTheDocCommentAboveEachDeclaration() {
        String source = "/** The class. */\n"
                + "public class Foo {\n"
                + "    /** The field. */\n"
                + "    public Integer count;\n"
                + "    // not a doc comment\n"
                + "    /** The property. */\n"
                + "    @AuraEnabled\n"
                + "    public String name { get; set; }\n"
                + "    /* The method. */\n"
                + "    public void run() { }\n"
                + "}";
        CodeUnit unit = new FullCompileTester().setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.COLLECT_COMMENTS)
                .addSources(source).compileAndAssertSuccess(CompilerStage.VALIDATE).getCodeUnits().get(0);
        NavigableMap<Integer, HiddenToken> comments = unit.getHiddenTokenMap();
        assertEquals(5, comments.size());
        assertTrue(comments.get(source.indexOf("// not")) instanceof HiddenTokens.InlineComment);

        Map<String, String> found = new HashMap<>();
        unit.getNode().traverse(new AstVisitor<NoopScope>() {
            @Override
            public boolean visit(UserClass node, NoopScope scope) {
                found.put("class", commentAbove(comments, node, node.getModifiers().getModifiers()));
                return true;
            }

            @Override
            public boolean visit(Field node, NoopScope scope) {
                return found.put("field", commentAbove(comments, node, node.getModifiers().getModifiers())) == null;
            }

            @Override
            public boolean visit(Property node, NoopScope scope) {
                return found.put("property", commentAbove(comments, node, node.getModifiers())) == null;
            }

            @Override
            public boolean visit(Method node, NoopScope scope) {
                return found.put("method", commentAbove(comments, node, node.getModifiers())) == null;
            }
        }, NoopScope.get());
        assertEquals(Map.of("class", "/** The class. */", "field", "/** The field. */",
                "property", "/** The property. */", "method", "/* The method. */"), found);
    }

    /**
     * The lookup of DocCommentVisitor: the last comment before the node's name, if it ends on the
     * line above the node or above its first annotation.
     */
    private static String commentAbove(NavigableMap<Integer, HiddenToken> comments, AstNode node, ModifierGroup modifiers) {
        int line = modifiers.getAnnotations().stream().mapToInt(a -> a.getLoc().getLine()).min()
                .orElse(node.getLoc().getLine());
        Map.Entry<Integer, HiddenToken> entry = comments.lowerEntry(node.getLoc().getStartIndex());
        HiddenToken comment = entry.getValue();
        int endLine = comment.getLocation().getLine() + (int) comment.getValue().chars().filter(c -> c == '\n').count();
        return endLine + 1 == line ? comment.getValue() : null;
    }
}
